package com.w2.impl.engine.robots.filetransfer;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One file sent to a robot. startTransfer queues the notification request, the init packet, the
 * start packet and the chunks; the robot's receipts then drive the progress and the end, which
 * are posted on the robot's internal bus.
 */
public class FileTransfer {
    private static final String TAG = "FileTransfer";

    /**
     * The robot sends a receipt each time this many more bytes arrived, and at the end.
     */
    public static final int RECEIPT_INTERVAL_BYTES = 1000;
    public static final int CHUNK_SIZE_BYTES = 20;

    /**
     * First byte of a receipt: progress, whole file accepted, or file rejected.
     */
    public static final int RECEIPT_PROGRESS = 0;
    public static final int RECEIPT_DONE = 1;
    public static final int RECEIPT_REJECTED = 2;

    private enum State { Created, Running, Complete, Failed, Cancelled }

    private final RobotImpl robot;
    private final byte[] data;
    private final String fileName;
    private final TransferDestination destination;
    private volatile State state = State.Created;
    private volatile boolean firstPacketWritten;
    private long startMillis;

    public FileTransfer(RobotImpl robot, byte[] data, String fileName, TransferDestination destination) {
        this.robot = robot;
        this.data = data;
        this.fileName = fileName;
        this.destination = destination;
    }

    /**
     * Queues every packet and returns; the receipts arrive on the Bluetooth callbacks. A cancel
     * waits until all are queued, so it drops them all.
     */
    public synchronized void startTransfer() {
        Fletcher32 checksum = new Fletcher32();
        checksum.update(data);
        startMillis = System.currentTimeMillis();
        state = State.Running;
        robot.setCurrentTransfer(this);
        try {
            CommandPacketWriter notification = PacketUtil.createNotificationPktWriter(RECEIPT_INTERVAL_BYTES);
            // Receipts count from this first packet on: the robot sent those of a cancelled file
            // before it read this packet, and they arrive before it is written.
            robot.writeFileTransferControl(characteristic -> {
                firstPacketWritten = true;
                notification.writePacket(characteristic);
            });
            robot.writeFileTransferControl(PacketUtil.createInitFileTransferPktWriter(fileName, checksum.getValue()));
            robot.writeFileTransferControl(PacketUtil.createStartPktWriter(destination, data.length,
                    Encoding.RAW, ChecksumType.FLETCHER32));
            for (int offset = 0; offset < data.length; offset += CHUNK_SIZE_BYTES) {
                robot.writeFileTransferData(PacketUtil.createFileChunkWriter(
                        Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK_SIZE_BYTES))));
            }
        } catch (IOException e) {
            end(State.Failed, new FileTransferFailed(robot, "Could not build the packets of " + fileName));
        }
    }

    /**
     * Drops the packets not sent yet and tells the robot; the transfer ends as failed.
     */
    public synchronized void cancelTransfer() {
        if (isInTerminalState()) {
            return;
        }
        if (state == State.Running) {
            robot.dropFileTransferWrites();
            robot.writeFileTransferControl(PacketUtil.createOpCodePktWriter(OpCode.CANCEL_TRANSFER));
        }
        end(State.Cancelled, new FileTransferFailed(robot, "Transfer of " + fileName + " cancelled"));
    }

    public boolean isInTerminalState() {
        return state == State.Complete || state == State.Failed || state == State.Cancelled;
    }

    /**
     * A receipt from the robot: its kind, then the bytes it holds as a little-endian int.
     */
    public synchronized void onReceipt(byte[] receipt) {
        if (state != State.Running || !firstPacketWritten || receipt.length < 5) {
            return;
        }
        int received = ByteBuffer.wrap(receipt, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        switch (receipt[0]) {
            case RECEIPT_PROGRESS:
                int percent = data.length == 0 ? 100 : (int) (received * 100L / data.length);
                post(new FileTransferProgress(robot, percent));
                break;
            case RECEIPT_DONE:
                end(State.Complete, new FileTransferComplete(robot, System.currentTimeMillis() - startMillis));
                break;
            default:
                end(State.Failed, new FileTransferFailed(robot,
                        "Robot rejected " + fileName + " after " + received + " of " + data.length + " bytes"));
        }
    }

    private void end(State endState, FileTransferEvent event) {
        state = endState;
        LoggingHelper.i(TAG, "%s ends: %s", fileName, endState);
        post(event);
    }

    private void post(FileTransferEvent event) {
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).post(event);
    }
}
