/*
 * Base type for one step of a resource update run against a robot: each subclass does its work in
 * runOperation and reports the outcome through the optional result handler. The static parser
 * reads the "operation" key and passes the same JSON object on to the matching subclass parser.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.logging.LoggingHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceUpdateOperation {

    private static final String TAG = "UpdateOperation";

    public interface UpdateOperationResultHandler {

        void updateOperationSucceeded(ResourceUpdateOperation operation);

        void updateOperationFailed(ResourceUpdateOperation operation);

        void updateOperationProgress(ResourceUpdateOperation operation, String filePath, int currentFileProgress);

    }

    private ResourceOperationType operationType = null;
    private UpdateOperationResultHandler operationResultHandler = null;
    /**
     * Set by the subclasses when runOperation starts and used afterwards to find the robot's event
     * bus.
     */
    protected Robot robot = null;

    private static final String kOperation = "operation";
    private static final String kCmdResourceOperation = "cmd";
    private static final String kFilesResourceOperation = "files";

    public enum ResourceOperationType {
        CMD,
        TRANSFER_FILES
    }

    public ResourceUpdateOperation(ResourceOperationType operationType) {
        this.operationType = operationType;
    }

    public ResourceOperationType getOperationType() {
        return operationType;
    }

    public UpdateOperationResultHandler getOperationResultHandler() {
        return operationResultHandler;
    }

    public void setOperationResultHandler(UpdateOperationResultHandler operationResultHandler) {
        this.operationResultHandler = operationResultHandler;
    }

    abstract public void runOperation(Robot robot, Context androidContext);

    /**
     * "cmd" yields a shell command step, and "files" yields a file transfer step whose paths are
     * resolved against outerContainingDirectory. Any other value is logged and gives null, so
     * callers must handle a null result. A missing "operation" key throws JSONException.
     */
    public static ResourceUpdateOperation parseJsonObject(JSONObject jsonObj, File outerContainingDirectory) throws JSONException {
        ResourceUpdateOperation op;

        String operationStr = jsonObj.getString(kOperation);

        switch (operationStr) {

            case kCmdResourceOperation: {
                op = ShellCommandUpdateOperation.parseJsonObject(jsonObj);
                break;
            }
            case kFilesResourceOperation: {
                op = FilesUpdateOperation.parseJsonObject(jsonObj, outerContainingDirectory);
                break;
            }
            default: {
                LoggingHelper.e(TAG, "Unknown operation type");
                op = null;
            }

        }

        return op;

    }

}
