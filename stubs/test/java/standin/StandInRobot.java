package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.HandlerThread;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.Fletcher32;
import com.w2.impl.engine.robots.filetransfer.OpCode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a robot, which is a device and is not rebuilt here. It lives on Robolectric's
 * Bluetooth shadows: it advertises a scan record with its type and colour, accepts the GATT
 * connection with the service RobotImpl looks for, receives files (checking their size and
 * Fletcher-32 checksum, sending receipts) and runs a few shell commands on its own state. Its
 * answers come on a thread of its own, as a real device's callbacks would.
 */
public class StandInRobot {
    private enum Reception { IDLE, AWAIT_INIT, AWAIT_START, RECEIVING }

    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final Handler handler;
    private final BluetoothGattService service =
            new BluetoothGattService(RobotImpl.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic shellCommand = characteristic(RobotImpl.SHELL_COMMAND_UUID);
    private final BluetoothGattCharacteristic shellResponse = characteristic(RobotImpl.SHELL_RESPONSE_UUID);
    private final BluetoothGattCharacteristic control = characteristic(RobotImpl.FILE_TRANSFER_CONTROL_UUID);
    private final BluetoothGattCharacteristic data = characteristic(RobotImpl.FILE_TRANSFER_DATA_UUID);
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Character> destinations = new LinkedHashMap<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Reception reception = Reception.IDLE;
    private int receiptInterval;
    private String fileName;
    private int checksum;
    private char destination;
    private int size;
    private int lastReceipt;
    private ByteArrayOutputStream received;
    private boolean corruptNextFile;
    private boolean answerShell = true;

    public StandInRobot(String address, RobotTypeInternal type, int personalityColor) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        scanRecord = new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF,
                (byte) RobotManagerImpl.ROBOT_COMPANY_ID, (byte) (RobotManagerImpl.ROBOT_COMPANY_ID >> 8),
                (byte) type.ordinal(), (byte) personalityColor};
        HandlerThread thread = new HandlerThread("StandInRobot " + address);
        thread.start();
        handler = new Handler(thread.getLooper());
        for (BluetoothGattCharacteristic characteristic : Arrays.asList(shellCommand, shellResponse, control, data)) {
            service.addCharacteristic(characteristic);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Hands a scan record to every scan running on the default adapter.
     */
    public static void advertise(BluetoothDevice device, byte[] scanRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), -50, 0);
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void advertise() {
        advertise(device, scanRecord);
    }

    /**
     * Drops the connection, as a robot switched off would.
     */
    public void drop() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    public synchronized Character destination(String name) {
        return destinations.get(name);
    }

    /**
     * The next file received gets one byte changed, so its checksum no longer matches.
     */
    public synchronized void corruptNextFile() {
        corruptNextFile = true;
    }

    /**
     * While off, shell commands get no answer at all.
     */
    public void answerShellCommands(boolean answer) {
        answerShell = answer;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                handler.post(() -> {
                    receive(c, value);
                    app.onCharacteristicWrite(g, c, status);
                });
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(shellResponse);
        shadowOf(gatt).allowCharacteristicNotification(control);
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private synchronized void receive(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == shellCommand) {
            runShellCommand(new String(value, StandardCharsets.UTF_8));
        } else if (characteristic == control) {
            receiveControl(value);
        } else if (characteristic == data && reception == Reception.RECEIVING) {
            received.write(value, 0, value.length);
            if (received.size() - lastReceipt >= receiptInterval || received.size() >= size) {
                lastReceipt = received.size();
                notify(control, receipt(FileTransfer.RECEIPT_PROGRESS, received.size()));
            }
            if (received.size() >= size) {
                endReception();
            }
        }
    }

    private void receiveControl(byte[] value) {
        ByteBuffer packet = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (value.length == 3 && value[0] == OpCode.REQUEST_RECEIPT.getOpCode()) {
            receiptInterval = packet.getShort(1) & 0xFFFF;
            reception = Reception.AWAIT_INIT;
        } else if (value.length == 1 && value[0] == OpCode.CANCEL_TRANSFER.getOpCode()) {
            reception = Reception.IDLE;
        } else if (reception == Reception.AWAIT_INIT && value.length == 20) {
            int nameLength = 0;
            while (nameLength < 16 && value[nameLength] != 0) {
                nameLength++;
            }
            fileName = new String(value, 0, nameLength, StandardCharsets.UTF_8);
            checksum = packet.getInt(16);
            reception = Reception.AWAIT_START;
        } else if (reception == Reception.AWAIT_START && value.length == 12) {
            destination = (char) packet.getInt(0);
            size = packet.getInt(4);
            received = new ByteArrayOutputStream();
            lastReceipt = 0;
            reception = Reception.RECEIVING;
            if (size == 0) {
                endReception();
            }
        }
    }

    private void endReception() {
        byte[] bytes = received.toByteArray();
        if (corruptNextFile && bytes.length > 0) {
            bytes[0] ^= 1;
            corruptNextFile = false;
        }
        Fletcher32 sum = new Fletcher32();
        sum.update(bytes);
        boolean accepted = bytes.length == size && sum.getValue() == checksum;
        if (accepted) {
            files.put(fileName, bytes);
            destinations.put(fileName, destination);
        }
        reception = Reception.IDLE;
        notify(control, receipt(accepted ? FileTransfer.RECEIPT_DONE : FileTransfer.RECEIPT_REJECTED, bytes.length));
    }

    private static byte[] receipt(int kind, int bytes) {
        return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) kind).putInt(bytes).array();
    }

    private void runShellCommand(String command) {
        if (!answerShell) {
            return;
        }
        String[] words = command.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "ls":
                answer(command, true, String.join("\n", files.keySet()));
                break;
            case "echo":
                answer(command, true, argument);
                break;
            default:
                answer(command, false, "unknown command");
        }
    }

    private void answer(String command, boolean ok, String result) {
        byte[] text = (command + '\0' + result).getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[text.length + 1];
        value[0] = (byte) (ok ? RobotImpl.SHELL_OK : 1);
        System.arraycopy(text, 0, value, 1, text.length);
        notify(shellResponse, value);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        app.onCharacteristicChanged(gatt, characteristic, value);
    }
}
