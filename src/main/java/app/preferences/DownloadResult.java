/*
 * Enumerates three outcomes of a download: success, failure, or internal error.
 */
package app.preferences;

public enum DownloadResult {
    DOWNLOAD_SUCCESSFUL, DOWNLOAD_FAILED, DOWNLOAD_INTERNAL_ERROR
}
