package com.w2.impl.engine.robots.filetransfer;

/**
 * Encoding of the transferred bytes; the start packet always carries the raw one.
 */
public enum Encoding {
    RAW
}
