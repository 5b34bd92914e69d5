package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;

/**
 * Posted on the robot manager's bus when a scan finds a robot for the first time.
 */
public class RobotDiscovered {
    private final Robot robot;

    public RobotDiscovered(Robot robot) {
        this.robot = robot;
    }

    public Robot getRobot() {
        return robot;
    }
}
