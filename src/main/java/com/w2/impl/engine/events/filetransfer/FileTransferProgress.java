/*
 * Event for a progress receipt, with the share of the file the robot holds as a whole percent, 100
 * for an empty file.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferProgress extends FileTransferEvent {
    private final int percentComplete;

    public FileTransferProgress(Robot robot, int percentComplete) {
        super(robot);
        this.percentComplete = percentComplete;
    }

    public int getPercentComplete() {
        return percentComplete;
    }
}
