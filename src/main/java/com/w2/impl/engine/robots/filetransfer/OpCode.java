package com.w2.impl.engine.robots.filetransfer;

/**
 * Operation codes of the file transfer control packets.
 */
public enum OpCode {
    REQUEST_RECEIPT(0x01),
    CANCEL_TRANSFER(0x02);

    private final int opCode;

    OpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getOpCode() {
        return opCode;
    }
}
