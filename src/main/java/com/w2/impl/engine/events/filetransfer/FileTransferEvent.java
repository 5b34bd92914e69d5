package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

/**
 * Base of the events a file transfer posts on its robot's internal bus.
 */
public class FileTransferEvent {
    private final Robot robot;

    public FileTransferEvent(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
