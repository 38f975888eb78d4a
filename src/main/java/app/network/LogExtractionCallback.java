package app.network;

/** Receives the outcome of AppServices.extractLogs. */
public interface LogExtractionCallback {

    /**
     * @param success     true when the logs were written
     * @param zipFilePath the zip file holding them, or null on failure
     */
    void onLogExtracted(boolean success, String zipFilePath);
}
