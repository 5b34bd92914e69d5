/*
 * Downloads firmware and resource files on a dedicated background thread and places them in the
 * firmware resource cache once every requested file has arrived. Public calls only post messages
 * to a Handler on this thread, and HTTP callbacks report back the same way, so all download state
 * is touched on this thread. A start request begins up to three downloads and a 60-second timeout.
 * The timeout, a cancel, a failed download and a completed set all end in cleanupDownload. init
 * must run before startDownload or cancelDownload, since it creates the handler.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class UpdateDownloadWorker extends HandlerThread {

    private static final String TAG = "UpdateDownloadWorker";
    private static final int UPDATE_HANDLER_START_MSG = 0;
    private static final int UPDATE_HANDLER_TIMEOUT_MSG = 1;
    private static final int UPDATE_HANDLER_DASH_MSG = 2;
    private static final int UPDATE_HANDLER_DOT_MSG = 3;
    private static final int UPDATE_HANDLER_RESOURCES_MSG = 4;
    private static final int UPDATE_HANDLER_CANCEL_MSG = 5;
    // Timeout for entire update download process in milliseconds
    private static final int UPDATE_HANDLER_TIMEOUT_MILLIS = 60000;
    /**
     * Per-request limit given to the HTTP client, separate from the limit on the whole run.
     */
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 50000;

    private Handler handler;

    private final Context context;
    private final FirmwareResourceCache firmwareResourceCache;

    /**
     * Carries the startDownload arguments to the worker thread as a message payload; a null URL
     * skips that download.
     */
    private class StartUpdateRequest {

        private final FirmwareResourceVersionInfo versionInfo;
        private final String dashUrl;
        private final String dotUrl;
        private final String resourcesUrl;

        public StartUpdateRequest(
                FirmwareResourceVersionInfo versionInfo,
                @Nullable String dashUrl,
                @Nullable String dotUrl,
                @Nullable String resourcesUrl){

            this.versionInfo = versionInfo;
            this.dashUrl = dashUrl;
            this.dotUrl = dotUrl;
            this.resourcesUrl = resourcesUrl;
        }

        public FirmwareResourceVersionInfo getVersionInfo(){
            return versionInfo;
        }

        public String getDashUrl(){
            return dashUrl;
        }

        public String getDotUrl(){
            return dotUrl;
        }

        public String getResourcesUrl(){
            return resourcesUrl;
        }

    }

    private class UpdateDownloadHandler extends Handler {

        /**
         * These flags record which downloads the current run is waiting for; running is true from
         * an accepted start until cleanup.
         */
        private boolean updateFirmware = false;
        private boolean updateResources = false;

        private boolean running = false;

        private File dfuDash = null;
        private File dfuDot = null;
        private File resources = null;
        private FirmwareResourceVersionInfo versionInfo = null;

        private RequestHandle dashReqHandle = null;
        private RequestHandle dotReqHandle = null;
        private RequestHandle resourcesReqHandle = null;
        private final AsyncHttpClient client;

        public UpdateDownloadHandler(Looper looper) {
            super(looper);
            client = new AsyncHttpClient();
            client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case UPDATE_HANDLER_START_MSG:
                    // A start that arrives during a run is dropped. Firmware needs both the dash
                    // and the dot URL, so with only one of them no firmware download begins. With
                    // nothing requested, running stays false and no timeout is scheduled.
                    if (!running) {
                        StartUpdateRequest req = (StartUpdateRequest) inputMessage.obj;

                        updateFirmware = (req.getDashUrl() != null) && (req.getDotUrl() != null);
                        updateResources = (req.getResourcesUrl() != null);

                        if (updateFirmware) {
                            dashReqHandle = downloadUpdate(req.getDashUrl(), UPDATE_HANDLER_DASH_MSG, this);
                            dotReqHandle = downloadUpdate(req.getDotUrl(), UPDATE_HANDLER_DOT_MSG, this);
                        }

                        if (updateResources) {
                            resourcesReqHandle = downloadUpdate(req.getResourcesUrl(), UPDATE_HANDLER_RESOURCES_MSG, this);
                        }

                        if (updateFirmware || updateResources) {
                            versionInfo = req.getVersionInfo();
                            sendMessageDelayed(Message.obtain(this, UPDATE_HANDLER_TIMEOUT_MSG), UPDATE_HANDLER_TIMEOUT_MILLIS);
                            running = true;
                        }

                    }
                    break;

                case UPDATE_HANDLER_TIMEOUT_MSG:
                    LoggingHelper.e(TAG, "Update download handler timed out after %d millis", UPDATE_HANDLER_TIMEOUT_MILLIS);
                    cleanupDownload();
                    break;

                case UPDATE_HANDLER_DASH_MSG:
                    // Results are stored in whatever order they arrive; completion is checked
                    // below after every message.
                    dfuDash = (File) inputMessage.obj;
                    break;

                case UPDATE_HANDLER_DOT_MSG:
                    dfuDot = (File) inputMessage.obj;
                    break;

                case UPDATE_HANDLER_RESOURCES_MSG:
                    resources = (File) inputMessage.obj;
                    break;

                case UPDATE_HANDLER_CANCEL_MSG:
                    LoggingHelper.d(TAG, "Canceling update downloads");
                    cleanupDownload();
                    break;
            }

            // The run completes when it is active and each requested download has delivered a
            // file. With only a resources URL, updateFirmware is false, so the resources file
            // alone completes it. setCache receives null in its fourth position.
            if (running &&
                    (!updateFirmware || ((dfuDash != null) && (dfuDot != null))) &&
                    (!updateResources || (resources != null))) {

                try {
                    firmwareResourceCache.setCache(versionInfo, dfuDash, dfuDot, null, resources);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that catching the exception cleared, so later
                    // code on this thread can still see it.
                    Thread.currentThread().interrupt();
                    LoggingHelper.e(ex, TAG, "UpdateDownloadWorker handler thread has been unexpectedly interrupted.");
                }

                cleanupDownload();
            }

        }

        /**
         * Cancels the requests, deletes any downloaded files still on disk and resets the run to
         * idle. Removing pending timeout and result messages stops a stale timeout or late file
         * from acting on the next run. START and CANCEL messages already queued stay in place.
         */
        private void cleanupDownload() {
            running = false;
            updateResources = false;
            updateFirmware = false;

            if (dashReqHandle != null) {
                dashReqHandle.cancel(true);
            }

            if (dotReqHandle != null) {
                dotReqHandle.cancel(true);
            }

            if (resourcesReqHandle != null) {
                resourcesReqHandle.cancel(true);
            }

            resourcesReqHandle = null;
            dotReqHandle = null;
            dashReqHandle = null;

            if (dfuDash != null && dfuDash.exists()) {
                dfuDash.delete();
            }

            if (dfuDot != null && dfuDot.exists()) {
                dfuDot.delete();
            }

            if (resources != null && resources.exists()) {
                resources.delete();
            }

            resources = null;
            dfuDot = null;
            dfuDash = null;
            versionInfo = null;

            removeMessages(UPDATE_HANDLER_TIMEOUT_MSG);
            removeMessages(UPDATE_HANDLER_DASH_MSG);
            removeMessages(UPDATE_HANDLER_DOT_MSG);
            removeMessages(UPDATE_HANDLER_RESOURCES_MSG);
        }

        /**
         * Starts an asynchronous GET that stores the body in a file. On success, the file is
         * posted back to this handler under successMessage. Any failure posts a cancel, which ends
         * the whole run, including the other downloads.
         */
        private RequestHandle downloadUpdate(final String url, final int successMessage, final Handler downloadHandler) {
            LoggingHelper.d(TAG, "Downloading update from %s", url);
            return client.get(url, new FileAsyncHttpResponseHandler(context) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    LoggingHelper.d(TAG, "Successfully downloaded update from %s", url);
                    downloadHandler.sendMessage(Message.obtain(downloadHandler, successMessage, file));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LoggingHelper.w(TAG, "Failed to download update from %s with errorCode %d", url, statusCode);
                    cancelDownload();
                }
            });

        }
    }

    public UpdateDownloadWorker(Context context, FirmwareResourceCache firmwareResourceCache) {
        super("UpdateDownloadWorker");
        this.context = context;
        this.firmwareResourceCache = firmwareResourceCache;
    }

    /**
     * The thread must be started first, because getLooper waits for the thread's looper before the
     * handler can bind to it.
     */
    public void init() {
        start();

        handler = new UpdateDownloadHandler(getLooper());
    }

    public void startDownload(FirmwareResourceVersionInfo versionInfo, String dashUrl, String dotUrl, String resourcesUrl) {

        StartUpdateRequest req = new StartUpdateRequest(versionInfo, dashUrl, dotUrl, resourcesUrl);
        Message msg = Message.obtain(handler, UPDATE_HANDLER_START_MSG, req);
        handler.sendMessage(msg);
    }

    /**
     * Posted like any other request, so it takes effect only after the messages already queued
     * ahead of it.
     */
    public void cancelDownload() {
        Message msg = Message.obtain(handler, UPDATE_HANDLER_CANCEL_MSG);
        handler.sendMessage(msg);
    }

}
