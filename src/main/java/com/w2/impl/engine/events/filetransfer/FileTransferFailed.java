/*
 * Event for a transfer that ended without success, whether cancelled, rejected or unbuildable,
 * with a readable reason.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferFailed extends FileTransferEvent {
    private final String message;

    public FileTransferFailed(Robot robot, String message) {
        super(robot);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
