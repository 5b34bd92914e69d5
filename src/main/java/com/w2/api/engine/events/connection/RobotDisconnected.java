package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Posted on the robot manager's bus when a connected robot has gone.
 */
public class RobotDisconnected {
    private final Robot robot;

    public RobotDisconnected(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
