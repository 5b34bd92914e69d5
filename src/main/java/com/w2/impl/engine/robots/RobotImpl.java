/*
 * Drives one Bluetooth LE robot: connecting, finding its service, running shell commands and
 * carrying file transfer packets. Every characteristic write passes through one queue: write adds
 * to it, writeNext sends the head, and each onCharacteristicWrite callback sends the next, so one
 * write is in flight at a time. Shell commands are matched to answers by their command text, and a
 * timeout on the main looper posts a failure when no answer comes. Control notifications go to the
 * current FileTransfer, and answers and failures are posted on the robot's internal bus, found by
 * robot id.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.engine.robots.filetransfer.FTQueueHandler;
import com.w2.impl.engine.robots.filetransfer.FileInfo;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.PacketUtil;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.logging.LoggingHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A robot reached over Bluetooth LE. Its GATT service has a shell command characteristic, a shell
 * response characteristic that notifies, and the file transfer control (which notifies receipts)
 * and data characteristics. Writes go out one at a time, each after the previous one's callback.
 */
public class RobotImpl implements Robot {
    private static final String TAG = "RobotImpl";

    public static final UUID SERVICE_UUID = UUID.fromString("6f3a1c00-52d4-4c8e-9b1e-2f7d0a6c5e10");
    public static final UUID SHELL_COMMAND_UUID = UUID.fromString("6f3a1c01-52d4-4c8e-9b1e-2f7d0a6c5e10");
    public static final UUID SHELL_RESPONSE_UUID = UUID.fromString("6f3a1c02-52d4-4c8e-9b1e-2f7d0a6c5e10");
    public static final UUID FILE_TRANSFER_CONTROL_UUID = UUID.fromString("6f3a1c03-52d4-4c8e-9b1e-2f7d0a6c5e10");
    public static final UUID FILE_TRANSFER_DATA_UUID = UUID.fromString("6f3a1c04-52d4-4c8e-9b1e-2f7d0a6c5e10");

    public static final int DEFAULT_SHELL_TIMEOUT_MILLIS = 5000;
    /**
     * First byte of a shell answer; the rest is the command, a zero byte and the result.
     */
    public static final int SHELL_OK = 0;

    /**
     * Ids start at 1 and are shared by every robot in the process, so each instance gets a
     * distinct id, which also picks its internal bus.
     */
    private static final AtomicInteger sNextRobotId = new AtomicInteger(1);

    private final int robotId = sNextRobotId.getAndIncrement();
    private final RobotManagerImpl manager;
    private final BluetoothDevice device;
    private final RobotTypeInternal robotType;
    private final Integer personalityColorIndex;
    private final FTQueueHandler ftQueueHandler;
    /**
     * Timeouts run on the main looper, whatever thread sends the command.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a waiting command's text to its timeout runnable; whichever of answer or timeout
     * removes the entry first handles the command.
     */
    private final Map<String, Runnable> pendingCommands = new HashMap<>();
    /**
     * Writes waiting for the previous write's callback, each a target characteristic with the
     * writer that fills its value.
     */
    private final ArrayDeque<Pair<BluetoothGattCharacteristic, CommandPacketWriter>> writes = new ArrayDeque<>();
    /**
     * True from the moment a write is handed to gatt until its callback or failure; guarded by the
     * instance lock.
     */
    private boolean writeInFlight;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic shellCommand;
    private BluetoothGattCharacteristic fileTransferControl;
    private BluetoothGattCharacteristic fileTransferData;
    /**
     * Set by the transfer and read on Bluetooth callbacks, so it is volatile.
     */
    private volatile FileTransfer currentTransfer;

    RobotImpl(RobotManagerImpl manager, BluetoothDevice device, RobotTypeInternal robotType, int personalityColorIndex) {
        this.manager = manager;
        this.device = device;
        this.robotType = robotType;
        this.personalityColorIndex = personalityColorIndex;
        this.ftQueueHandler = new FTQueueHandler(robotId, device.getAddress());
    }

    @Override
    public int getRobotId() {
        return robotId;
    }

    public RobotTypeInternal getRobotTypeInternal() {
        return robotType;
    }

    public Integer getPersonalityColorIndex() {
        return personalityColorIndex;
    }

    void connect(Context context) {
        // autoConnect false makes a direct connection attempt; the outcome arrives on
        // gattCallback.
        device.connectGatt(context, false, gattCallback);
    }

    //region File transfer

    /**
     * Refuses a name that the init packet can't hold, as FileInfo does, with IllegalArgumentException.
     */
    public FileTransfer sendFile(byte[] data, String fileName, TransferDestination destination) throws IOException {
        // Checked before the transfer is built and queued, so a bad name never reaches the queue.
        new FileInfo(fileName, 0);
        FileTransfer transfer = new FileTransfer(this, data, fileName, destination);
        // The transfer is handed to the queue handler as a StartTransfer message; the caller gets
        // it back at once and follows it through the internal bus events.
        ftQueueHandler.getHandler().obtainMessage(
                FTQueueHandler.CommandType.StartTransfer.getValue(), transfer).sendToTarget();
        return transfer;
    }

    public FileTransfer sendFile(File file, String fileName, TransferDestination destination) throws IOException {
        // Reads the whole file into memory.
        return sendFile(Files.readAllBytes(file.toPath()), fileName, destination);
    }

    public void setCurrentTransfer(FileTransfer transfer) {
        currentTransfer = transfer;
    }

    public void writeFileTransferControl(CommandPacketWriter writer) {
        write(fileTransferControl, writer);
    }

    public void writeFileTransferData(CommandPacketWriter writer) {
        write(fileTransferData, writer);
    }

    /**
     * Drops the file transfer packets that are still waiting to be written.
     */
    public synchronized void dropFileTransferWrites() {
        // Shell command writes stay queued; only packets for the two file transfer characteristics
        // are removed. A write already in flight is not affected.
        writes.removeIf(write -> write.first == fileTransferControl || write.first == fileTransferData);
    }

    //endregion

    //region Shell commands

    public void sendShellCommand(String command) {
        sendShellCommand(command, DEFAULT_SHELL_TIMEOUT_MILLIS);
    }

    /**
     * The answer is posted on the robot's internal bus: ShellCommandExecuted, or ShellCommandFailed
     * for an error answer or none within timeout milliseconds.
     */
    public void sendShellCommand(final String command, int timeout) {
        // Posts a failure only when the entry it removes is itself; if the answer came first the
        // entry is gone and nothing is posted.
        Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                if (takePendingCommand(command) == this) {
                    LoggingHelper.w(TAG, "No answer to %s within the timeout", command);
                    post(new ShellCommandFailed(command));
                }
            }
        };
        // Registered before the write, so an answer that arrives quickly still finds its entry.
        synchronized (pendingCommands) {
            pendingCommands.put(command, onTimeout);
        }
        timeoutHandler.postDelayed(onTimeout, timeout);
        // The command goes as UTF-8 bytes in one chunk packet on the shell command characteristic.
        write(shellCommand, PacketUtil.createFileChunkWriter(command.getBytes(StandardCharsets.UTF_8)));
    }

    private Runnable takePendingCommand(String command) {
        synchronized (pendingCommands) {
            return pendingCommands.remove(command);
        }
    }

    private void onShellAnswer(byte[] answer) {
        // Example: status 0 then "ls\0a b" gives command "ls" and result "a b"; without a zero
        // byte the whole text is the command and the result is empty.
        String text = new String(answer, 1, answer.length - 1, StandardCharsets.UTF_8);
        int separator = text.indexOf('\0');
        String command = separator < 0 ? text : text.substring(0, separator);
        String result = separator < 0 ? "" : text.substring(separator + 1);
        Runnable onTimeout = takePendingCommand(command);
        if (onTimeout == null) {
            LoggingHelper.w(TAG, "Answer to %s came after its timeout", command);
            return;
        }
        // Stops the timeout so it can't fire later; any status but SHELL_OK then posts a failure.
        timeoutHandler.removeCallbacks(onTimeout);
        post(answer[0] == SHELL_OK ? new ShellCommandExecuted(command, result) : new ShellCommandFailed(command));
    }

    //endregion

    private void post(Object event) {
        // Looked up by robot id each time, so this is the same bus other code gets from
        // EventBusFactoryInternal for this id.
        EventBusFactoryInternal.getRobotInternalEventBus(robotId).post(event);
    }

    private synchronized void write(BluetoothGattCharacteristic characteristic, CommandPacketWriter writer) {
        writes.add(new Pair<>(characteristic, writer));
        // Sends at once only when nothing is in flight; otherwise the current write's callback
        // will reach this one.
        if (!writeInFlight) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        // An empty queue clears writeInFlight so the next write starts at once.
        Pair<BluetoothGattCharacteristic, CommandPacketWriter> next = writes.poll();
        writeInFlight = next != null;
        if (next != null) {
            // The writer fills the value just before the write, so queued writes sharing a
            // characteristic don't overwrite each other's values.
            next.second.writePacket(next.first);
            // When gatt is gone or refuses the write, no callback will come, so writeInFlight is
            // cleared; the rest of the queue then waits for the next write call.
            if (gatt == null || !gatt.writeCharacteristic(next.first)) {
                LoggingHelper.e(TAG, "Write to %s failed", next.first == null ? null : next.first.getUuid());
                writeInFlight = false;
            }
        }
    }

    private synchronized void onDisconnected() {
        // Pending writes are dropped and the flag reset, so a later connection starts with an
        // empty queue.
        writes.clear();
        writeInFlight = false;
        gatt = null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set before discovery so writes made once the manager reports the robot connected
                // have a target.
                gatt = bluetoothGatt;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The queue is emptied before the running transfer is cancelled, and the manager
                // is told last.
                bluetoothGatt.close();
                onDisconnected();
                FileTransfer transfer = currentTransfer;
                if (transfer != null) {
                    transfer.cancelTransfer();
                }
                manager.onRobotDisconnected(RobotImpl.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
            // A device without the robot service is disconnected; the disconnected branch then
            // tells the manager, which ignores it because it was never connected.
            if (service == null) {
                LoggingHelper.e(TAG, "%s has no robot service", device.getAddress());
                bluetoothGatt.disconnect();
                return;
            }
            shellCommand = service.getCharacteristic(SHELL_COMMAND_UUID);
            fileTransferControl = service.getCharacteristic(FILE_TRANSFER_CONTROL_UUID);
            fileTransferData = service.getCharacteristic(FILE_TRANSFER_DATA_UUID);
            BluetoothGattCharacteristic shellResponse = service.getCharacteristic(SHELL_RESPONSE_UUID);
            // All four characteristics must exist and notifications must be enabled on shell
            // response and transfer control; otherwise the robot is disconnected before the
            // manager sees it connected.
            if (shellCommand == null || fileTransferControl == null || fileTransferData == null
                    || shellResponse == null
                    || !bluetoothGatt.setCharacteristicNotification(shellResponse, true)
                    || !bluetoothGatt.setCharacteristicNotification(fileTransferControl, true)) {
                LoggingHelper.e(TAG, "%s lacks a robot characteristic", device.getAddress());
                bluetoothGatt.disconnect();
                return;
            }
            // Only here is the robot reported connected, with every characteristic in place.
            manager.onRobotConnected(RobotImpl.this);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each write's callback, whatever its status, sends the next queued write.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications on other characteristics are ignored, and receipts are dropped when no
            // transfer is current.
            if (SHELL_RESPONSE_UUID.equals(characteristic.getUuid())) {
                onShellAnswer(value);
            } else if (FILE_TRANSFER_CONTROL_UUID.equals(characteristic.getUuid()) && currentTransfer != null) {
                currentTransfer.onReceipt(value);
            }
        }
    };
}
