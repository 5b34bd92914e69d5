package com.w2.api.engine.robots;

/**
 * A robot known to the robot manager.
 */
public interface Robot {
    int getRobotId();
}
