package app.client.support.logs;

/** Whoever asked for a forced log collection (OMForceCollectLogsEvent) and awaits its upload. */
public interface LogUploadCallback {
}
