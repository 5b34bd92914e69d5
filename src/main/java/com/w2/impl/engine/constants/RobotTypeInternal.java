package com.w2.impl.engine.constants;

/**
 * The robot types and their firmware-update (DFU) modes. A robot advertises its type's ordinal.
 */
public enum RobotTypeInternal {
    DASH,
    DOT,
    CUE,
    DASH_DFU,
    DOT_DFU,
    CUE_DFU
}
