package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Posted on the robot manager's bus when a robot's connection is ready.
 */
public class RobotConnected {
    private final Robot robot;

    public RobotConnected(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
