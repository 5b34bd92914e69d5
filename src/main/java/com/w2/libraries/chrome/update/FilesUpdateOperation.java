/*
 * Sends a list of files to a robot one after another and reports success, failure and per-file
 * progress to the result handler. runOperation registers on the robot's internal event bus and
 * starts at the first path. Each FileTransferComplete event moves on to the next index until the
 * list is used up. A FileTransferFailed event, or too many silent watchdog ticks, ends the whole
 * operation as failed. A Timer per file checks whether any progress or completion event arrived
 * since its last tick and, if none did, restarts that file's transfer.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesUpdateOperation extends ResourceUpdateOperation {

    private static final String TAG = "FilesUpdateOperation";
    /**
     * Number of restarts allowed for one file: the watchdog fails the operation on the silent tick
     * that finds _retries already at 5, so a file gets at most six attempts.
     */
    private final int kMaxRetries = 5;
    /**
     * Both values are in milliseconds: the first watchdog tick comes 5000 ms after a transfer
     * starts, and later ticks follow every 5000 ms.
     */
    private final long kProgressCheckStartTime = 5000;
    private final long kProgressTimeout = 5000;
    private Context mContext = null;
    private static final String kDest = "dest";
    private static final String kFiles = "files";
    private static final String kNRF = "f";
    private static final String kNVT = "v";

    private Timer _timer = null;
    /**
     * Set by progress and completion events and cleared by a watchdog tick that finds it set; a
     * tick that finds it clear counts as a stall.
     */
    private boolean _responseSinceLastOperation = false;
    private int _retries = 0;
    private int _currentFileProgress = 0;

    private ArrayList<String> filePaths;
    private ArrayList<Integer> fileSizes;
    private TransferDestination destination;

    private FileTransfer _fileTransfer;

    /**
     * Index into filePaths of the file in flight; it is -1 until the first runNextOperation call
     * moves it to 0.
     */
    private int currentIndexOfFileBeingTransferred = -1;

    public FilesUpdateOperation(TransferDestination destination, ArrayList<String> filePaths, ArrayList<Integer> fileSizes) {
        super(ResourceOperationType.TRANSFER_FILES);
        this.destination = destination;
        this.filePaths = filePaths;
        this.fileSizes = fileSizes;
    }

    public TransferDestination getDestination() {
        return destination;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    /**
     * Sums the parsed sizes in int arithmetic; an empty list gives 0.
     */
    public Integer getTotalFileSize() {
        int totalFileSize = 0;
        for (int i = 0; i < fileSizes.size(); i++) {
            totalFileSize += fileSizes.get(i);
        }
        return totalFileSize;
    }

    /**
     * Resetting the index to -1 makes runNextOperation start at the first path; registration is
     * skipped when this instance is already on the bus.
     */
    @Override
    public synchronized void runOperation(Robot robot, Context context) {
        mContext = context;
        this.robot = robot;

        EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        currentIndexOfFileBeingTransferred = -1;

        runNextOperation();


    }

    /**
     * Both end paths stop the watchdog and leave the bus before notifying the handler, so no later
     * tick or event acts on a finished operation.
     */
    private void operationSuccess() {
        _cancelTimer();

        unregisterFromEventBus();

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        _cancelTimer();

        unregisterFromEventBus();

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationFailed(this);
        }
    }

    private void operationProgress() {
        if (getOperationResultHandler() != null) {
            String filePath = filePaths.get(currentIndexOfFileBeingTransferred);
            getOperationResultHandler().updateOperationProgress(this, filePath, _currentFileProgress);
        }
    }


    private void _cancelTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        }
    }

    /**
     * Each advance cancels the previous file's timer and gives the next file a fresh retry count.
     * With an empty list, the first call moves the index from -1 to 0, which equals the size, so
     * the operation succeeds without sending anything.
     */
    private void runNextOperation() {
        _cancelTimer();
        _retries = 0;
        currentIndexOfFileBeingTransferred++;

        if (currentIndexOfFileBeingTransferred == filePaths.size()) {
            operationSuccess();
        } else {

            _runFileTransferAtIndex(currentIndexOfFileBeingTransferred);
        }
    }

    private void _resetFileTransfer() {
        _fileTransfer.cancelTransfer();
        _fileTransfer = null;
    }

    /**
     * The watchdog is scheduled before the file is handed to the robot under its own file name; an
     * IOException while sending stops the timer and fails the operation.
     */
    private void _runFileTransferAtIndex(final int index) {

        String filePath = filePaths.get(index);
        LoggingHelper.i(TAG, "File being transferred is" + filePath);
        File file = new File(filePath);
        try {
            _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The handlers run on the main thread; this lock keeps them and this check apart.
                    synchronized (FilesUpdateOperation.this) {
                        // A tick that waited while the operation moved to the next file or ended
                        // belongs to a timer that is cancelled.
                        if (_timer == null || index != currentIndexOfFileBeingTransferred) {
                            return;
                        }

                        // Check to see if response was received.  if not then we can conclude that there was no response for the operation, so try
                        // again.  Or if received a response, then verification has passed.
                        if (!_responseSinceLastOperation) {
                            if (_retries == kMaxRetries) { // too many timeouts in a row so kill entire operation
                                operationFailure();
                            } else { // no response yet, so retry
                                _retries = _retries + 1;
                                // The old timer is cancelled and the running transfer dropped
                                // before the recursive call creates a new timer and a new transfer
                                // for the same index.
                                _cancelTimer();
                                _resetFileTransfer();
                                _runFileTransferAtIndex(index); // try this operation again but reset the timer
                            }
                        } else {
                            _responseSinceLastOperation = false; // reset state
                        }
                    }
                }
            }, kProgressCheckStartTime, kProgressTimeout);

            _fileTransfer = ((RobotImpl) robot).sendFile(file, file.getName(), destination);

        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error transferring file: " + filePath);
            operationFailure();
        }

    }


    /**
     * Reads a "dest" code and a "files" array of [relativePath, size] pairs; an unknown code is
     * logged and maps to NONE. Paths are joined to the directory with "/", so "/data/pkg" and
     * ["a.bin", 1024] give "/data/pkg/a.bin" with size 1024. Entries whose length is not 2 are
     * skipped.
     */
    public static FilesUpdateOperation parseJsonObject(JSONObject jsonObj, File outerContainingDirectory) throws JSONException {

        TransferDestination destination;

        String destStr = jsonObj.getString(kDest);

        switch (destStr) {
            case kNRF:
                destination = TransferDestination.NRF;
                break;
            case kNVT:
                destination = TransferDestination.NVT1;
                break;
            default:
                destination = TransferDestination.NONE;
                LoggingHelper.e(TAG, "Destination for file unknown");
                break;
        }

        JSONArray files = jsonObj.getJSONArray(kFiles);
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Integer> fileSizes = new ArrayList<>();

        for (int index = 0; index < files.length(); index++) {

            JSONArray jsonArray = files.getJSONArray(index);

            if (jsonArray.length() == 2) {
                filePaths.add(outerContainingDirectory.getPath() + "/" + jsonArray.getString(0));
                fileSizes.add(jsonArray.getInt(1));
            }

        }

        return new FilesUpdateOperation(destination, filePaths, fileSizes);
    }

    /**
     * Marks a response for the watchdog, then moves to the next file, or finishes after the last
     * one.
     */
    public synchronized void onEventMainThread(FileTransferComplete event) { // this is received every time a file is transferred

        _responseSinceLastOperation = true;
        runNextOperation();

    }

    public synchronized void onEventMainThread(FileTransferProgress event) {
        _responseSinceLastOperation = true;
        _currentFileProgress = event.getPercentComplete();
        operationProgress();
    }

    /**
     * A failure on any file fails the whole operation, and the remaining files are not sent.
     */
    public synchronized void onEventMainThread(FileTransferFailed event) {
        LoggingHelper.e(TAG, "Failure transferring file: " + event.getMessage());
        operationFailure();
    }

    private void unregisterFromEventBus() {
        EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        bus.unregister(this);
    }

}
