/*
 * Runs HTTP GET downloads through one shared AsyncHttpClient, started and cancelled from a
 * dedicated background HandlerThread. Each instance-level downloadAndSave builds a
 * DownloadSaveHandler bound to this thread's looper, posts START_MSG to it and returns it.
 * cancelDownload posts CANCEL_MSG to the same handler, so the cancel runs after the start and acts
 * on the RequestHandle the start stored. The convenience overloads wrap a listener in a
 * FileSaveAsyncHttpHandler. The static main-thread variants call the client directly on the
 * caller's thread.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class DownloadManager extends HandlerThread {
    private static final String TAG = "DownloadWorker";
    private static DownloadManager instance = null;
    private static final int START_MSG = 0;
    private static final int CANCEL_MSG = 1;
    /**
     * 10 * 1000 gives a 10000 ms response timeout, set on the shared client.
     */
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 10 * 1000;

    /**
     * Static, so the timeout and any other client-wide setting apply to every request, including
     * the main-thread ones.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static DownloadManager getInstance() {
        if (null == instance) {
            instance = new DownloadManager();
        }
        return instance;
    }


    /**
     * Each direct construction starts a separate thread; only getInstance reuses one.
     */
    public DownloadManager() {
        super(TAG);
        init();
    }

    /**
     * The constructor already calls this. A second call runs start on a started thread, which
     * Thread rejects with IllegalThreadStateException. start must precede getLooper, which waits
     * until the looper is ready.
     */
    public void init() {
        start();
        client.setResponseTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
    }

    /**
     * Carries exactly one request. Its fields are read and written only from handleMessage on the
     * looper thread.
     */
    public class DownloadSaveHandler extends Handler {
        private FileSaveAsyncHttpHandler handler;
        private String url;
        private Header[] headers;
        private RequestParams params;
        private RequestHandle requestHandle;

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler fileSaveAsyncHttpHandler, String url, RequestParams params) {
            super(looper);
            handler = fileSaveAsyncHttpHandler;
            this.url = url;
            this.params = params;
        }

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler httpHandler, String url, Header[] headers) {
            super(looper);
            handler = httpHandler;
            this.url = url;
            this.params = null;
            this.headers = headers;
        }

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler fileSaveAsyncHttpHandler, String url) {
            super(looper);
            handler = fileSaveAsyncHttpHandler;
            this.url = url;
            this.params = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Headers take priority over params and then over the plain URL. Only one of the
            // constructors sets headers, and in that case params is null.
            switch (msg.what) {
                case START_MSG:
                    // The headers go on this request alone: set on the shared client, they would
                    // go with every later request too.
                    if (headers != null) {
                        requestHandle = client.get(null, url, headers, params, handler);
                    } else if (params != null) {
                        requestHandle = client.get(url, params, handler);
                    } else {
                        requestHandle = client.get(url, handler);
                    }
                    break;
                case CANCEL_MSG:
                    // requestHandle is null only if no START_MSG has run on this handler yet, and
                    // then the cancel does nothing. cancel(true) lets a running request be
                    // interrupted.
                    if (requestHandle != null) {
                        requestHandle.cancel(true);
                    }
                    break;
                default:
                    Log.e(TAG, "received unknown message: " + msg.what);
                    break;
            }
        }
    }

    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler fileSaveAsyncHttpHandler) {
        DownloadSaveHandler handler = new DownloadSaveHandler(getLooper(), fileSaveAsyncHttpHandler, url);
        // Message.obtain sets the handler as the target, so sendMessage delivers to handleMessage
        // on the worker thread rather than the caller's.
        Message msg = Message.obtain(handler, START_MSG);
        handler.sendMessage(msg);
        return handler;
    }

    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler fileSaveAsyncHttpHandler, RequestParams reqParams) {
        DownloadSaveHandler handler = new DownloadSaveHandler(getLooper(), fileSaveAsyncHttpHandler, url, reqParams);
        Message msg = Message.obtain(handler, START_MSG);
        handler.sendMessage(msg);
        return handler;
    }

    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler fileSaveAsyncHttpHandler, Header[] headers) {
        DownloadSaveHandler handler = new DownloadSaveHandler(getLooper(), fileSaveAsyncHttpHandler, url, headers);
        Message msg = Message.obtain(handler, START_MSG);
        handler.sendMessage(msg);
        return handler;
    }

    public DownloadSaveHandler downloadAndSave(
            String URL, Context context,
            boolean showProgressDialog,
            String folderName,
            wwDownloadListener wwDownloadCallback) {
        return downloadAndSave(URL, new FileSaveAsyncHttpHandler(context, wwDownloadCallback, showProgressDialog, folderName));
    }

    public DownloadSaveHandler downloadAndSave(
            String URL, Context context,
            boolean showProgressDialog,
            String folderName,
            wwDownloadListener wwDownloadCallback,
            RequestParams reqParams) {
        return downloadAndSave(URL, new FileSaveAsyncHttpHandler(context, wwDownloadCallback, showProgressDialog, folderName), reqParams);
    }

    public DownloadSaveHandler downloadAndSave(
            String URL, Context context,
            boolean showProgressDialog,
            String folderName,
            wwDownloadListener wwDownloadCallback,
            Header[] headers) {
        return downloadAndSave(URL, new FileSaveAsyncHttpHandler(context, wwDownloadCallback, showProgressDialog, folderName), headers);
    }

    /**
     * There is no DownloadSaveHandler here, so cancelDownload does not apply; cancel through the
     * returned RequestHandle instead.
     */
    public static RequestHandle downloadAndSaveFromMainThread(String URL, FileSaveAsyncHttpHandler handler) {
        return client.get(URL, handler);
    }

    public static RequestHandle downloadAndSaveFromMainThread(
            String URL, Context context,
            boolean showProgressDialog,
            String folderName,
            wwDownloadListener wwDownloadListener) {
        return downloadAndSaveFromMainThread(URL, new FileSaveAsyncHttpHandler(context, wwDownloadListener, showProgressDialog, folderName));
    }

    /**
     * Must receive a handler returned by downloadAndSave. Its START_MSG is queued ahead, so the
     * request already exists when this message is handled.
     */
    public void cancelDownload(DownloadSaveHandler handler) {
        Message msg = Message.obtain(handler, CANCEL_MSG);
        handler.sendMessage(msg);
    }
}
