package com.w2.impl.engine.robots.filetransfer;

/**
 * Where on the robot a transferred file goes.
 */
public enum TransferDestination {
    NONE,
    NVT1,
    NRF,
    DFU
}
