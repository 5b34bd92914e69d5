/*
 * Sends one shell command to a robot and decides the outcome from the robot's shell events.
 * runOperation registers on the robot's internal event bus and sends the command, with a timeout
 * when one was parsed. The event handlers ignore events for other commands and compare the result
 * with the expected text if one was given. They unregister before notifying the result handler.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellCommandUpdateOperation extends ResourceUpdateOperation {

    private String operation;
    private String expectedResponse;
    private int timeout;
    private static final String kCommand = "cmd";
    private static final String kTimeout = "timeout";
    private static final String kResult = "result";
    /**
     * Marks that no "timeout" key was present, so the command is sent without an explicit timeout.
     */
    private static final int kInvalidTimeout = -1;

    public ShellCommandUpdateOperation(String operation, String expectedResponse, int timeout) {
        super(ResourceOperationType.CMD);

        this.operation = operation;
        this.expectedResponse = expectedResponse;
        this.timeout = timeout;
    }

    public String getOperation() {
        return operation;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public void runOperation(Robot robot, Context androidContext) {
        this.robot = robot;
        RobotImpl impl = (RobotImpl) robot;

        EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        if (timeout != kInvalidTimeout) {
            impl.sendShellCommand(operation, timeout);
        } else {
            impl.sendShellCommand(operation);
        }
    }

    private void operationSuccess() {
        EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        bus.unregister(this);

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        bus.unregister(this);

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationFailed(this);
        }
    }

    /**
     * Command names match case-insensitively. With an expected response, the result must contain
     * it as a substring, so expected "OK" matches the result "status: OK". Without one, any
     * executed event for this command counts as success.
     */
    public void onEventMainThread(ShellCommandExecuted event) {
        if (event.getCommand().equalsIgnoreCase(operation)) {
            if (expectedResponse != null) {
                if (event.getResult().contains(expectedResponse)) {
                    operationSuccess();
                } else {
                    operationFailure();
                }
            } else {
                operationSuccess();
            }
        }
    }

    /**
     * Only a failure event for this same command fails the step; failures of other commands leave
     * it waiting.
     */
    public void onEventMainThread(ShellCommandFailed event) {
        if (event.getCommand().equalsIgnoreCase(operation)) {
            operationFailure();
        }
    }

    /**
     * "cmd" is required, and its absence throws JSONException; "timeout" and "result" are optional
     * and default to -1 and null.
     */
    public static ShellCommandUpdateOperation parseJsonObject(JSONObject jsonObj) throws JSONException {
        String command = jsonObj.getString(kCommand);

        int timeout = kInvalidTimeout;
        if (jsonObj.has(kTimeout)) {
            timeout = jsonObj.getInt(kTimeout);
        }

        String expectedResult = null;
        if (jsonObj.has(kResult)) {
            expectedResult = jsonObj.getString(kResult);
        }

        return new ShellCommandUpdateOperation(command, expectedResult, timeout);
    }

}
