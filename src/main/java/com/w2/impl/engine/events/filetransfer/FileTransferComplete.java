/*
 * Event for a transfer the robot accepted whole, with the milliseconds from its start to the
 * robot's final receipt.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferComplete extends FileTransferEvent {
    private final long transferTimeMillis;

    public FileTransferComplete(Robot robot, long transferTimeMillis) {
        super(robot);
        this.transferTimeMillis = transferTimeMillis;
    }

    public long getTransferTimeMillis() {
        return transferTimeMillis;
    }
}
