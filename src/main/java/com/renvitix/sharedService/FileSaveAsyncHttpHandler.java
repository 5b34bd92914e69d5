package com.renvitix.sharedService;

import android.app.ProgressDialog;
import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Saves a download into a folder of the app's files under the last segment of its URL path, shows a
 * progress dialog while it runs when asked (the context must then be an activity), and tells the
 * listener how it ended. The answer is written beside that name and takes it only on success, so a
 * failed download leaves an earlier file as it was.
 */
public class FileSaveAsyncHttpHandler extends FileAsyncHttpResponseHandler {
    private final Context context;
    private final wwDownloadListener listener;
    private final boolean showProgressDialog;
    private ProgressDialog progressDialog;
    private File savedFile;

    public FileSaveAsyncHttpHandler(Context context, wwDownloadListener listener,
                                    boolean showProgressDialog, String folderName) {
        super(folder(context, folderName), false, false);
        this.context = context;
        this.listener = listener;
        this.showProgressDialog = showProgressDialog;
    }

    private static File folder(Context context, String folderName) {
        File folder = new File(context.getFilesDir(), folderName);
        folder.mkdirs();
        return folder;
    }

    /**
     * The file is named after the last segment of the URL's path, without the query.
     */
    @Override
    protected File getTargetFileByParsingURL() {
        String path = getRequestURI().getPath();
        savedFile = new File(getOriginalFile(), path.substring(path.lastIndexOf('/') + 1));
        return new File(savedFile.getPath() + ".part");
    }

    @Override
    public void onStart() {
        if (showProgressDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        if (progressDialog != null && totalSize > 0) {
            progressDialog.setProgress((int) (bytesWritten * 100 / totalSize));
        }
    }

    @Override
    public void onFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A cancelled request ends here instead of in onFinish.
     */
    @Override
    public void onCancel() {
        onFinish();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        file.renameTo(savedFile);
        if (listener != null) {
            listener.onDownloadComplete(savedFile.getPath());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        deleteTargetFile();
        if (listener != null) {
            listener.onDownloadFailed(statusCode, throwable == null ? null : throwable.getMessage());
        }
    }
}
