/*
 * Callbacks for download completion, progress percent text and error codes, each given the engine.
 */
package com.oblelix.go.engine.download.down;

public interface DLListener {

    void onDownloadFinish(DLEngine downloader);

    void onDownloadPercent(String percent, DLEngine downloader);

    void onDownloadError(int errorCode, DLEngine downloader);
}
