/*
 * The robot types of the public API, without the firmware update modes of RobotTypeInternal.
 */
package com.w2.api.engine.constants;

public enum RobotType {
    DASH,
    DOT,
    CUE
}
