package com.w2.impl.engine.robots.filetransfer;

/**
 * The destination codes carried by the start packet.
 */
public enum FileDest {
    NVT1('v'),
    NRF('f'),
    DFU('d');

    private final char code;

    FileDest(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
