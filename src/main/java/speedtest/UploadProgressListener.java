/*
 * Callbacks through which an upload task reports progress and its outcome.
 */
package speedtest;

interface UploadProgressListener
{
    void onUploadProgress( final long bytesSend, final long timeTaken, final int progress );
    void onUploadTestComplete( long bytesSend, long timeTaken, boolean isSuccessful );
}
