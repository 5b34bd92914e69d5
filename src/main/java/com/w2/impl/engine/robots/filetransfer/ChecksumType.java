package com.w2.impl.engine.robots.filetransfer;

/**
 * Checksum of the transferred bytes, sent in the init packet.
 */
public enum ChecksumType {
    FLETCHER32
}
