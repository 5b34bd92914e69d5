package com.renvitix.sharedService;

/**
 * Told by FileSaveAsyncHttpHandler how a download ended.
 */
public interface wwDownloadListener {
    void onDownloadComplete(String filePath);

    void onDownloadFailed(int statusCode, String message);
}
