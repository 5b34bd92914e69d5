package com.w2.impl.engine.robots.filetransfer;

/**
 * Kinds of files sent to a robot, each with its destination.
 */
public enum TransferFileType {
    FILE_TYPE_AUDIO(TransferDestination.NVT1);

    private final TransferDestination destination;

    TransferFileType(TransferDestination destination) {
        this.destination = destination;
    }

    public TransferDestination getTransferDestination() {
        return destination;
    }
}
