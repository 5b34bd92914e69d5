/*
 * Finds robots by their advertisements, keeps one RobotImpl per device address and tracks which
 * are connected. BTScanner hands each scan result to onScanResult, which parses the record and
 * posts RobotDiscovered the first time an address is seen. connectToRobot starts a connection, and
 * RobotImpl calls back onRobotConnected and onRobotDisconnected. The instance lock guards the
 * collections, and events are posted after it is released.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.events.connection.RobotDiscovered;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.scanner.BTScanner;
import com.w2.impl.engine.robots.scanner.LeScanCallbackThread;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds robots through BTScanner, connects them and keeps the connected ones. Subscribers get
 * RobotDiscovered, RobotConnected and RobotDisconnected.
 */
public class RobotManagerImpl {

    public interface RobotScanResult {
        void OnRobotScanResult(LeScanCallbackThread.ScanResult result);
    }

    /**
     * A robot advertises manufacturer specific data (AD type 0xFF) under this company id,
     * little-endian, followed by its RobotTypeInternal ordinal and its personality colour index.
     */
    public static final int ROBOT_COMPANY_ID = 0xFFFF;
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    private final Context context;
    /**
     * A bus of its own, separate from the per-robot internal buses.
     */
    private final EventBus eventBus = new EventBus();
    private final BTScanner scanner;
    /**
     * Keyed by device address in discovery order; entries are never removed, so a robot keeps its
     * instance and id across reconnections.
     */
    private final Map<String, RobotImpl> foundRobots = new LinkedHashMap<>();
    private final List<Robot> connectedRobots = new ArrayList<>();

    public RobotManagerImpl(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.scanner = new BTScanner(adapter, new RobotScanResult() {
            @Override
            public void OnRobotScanResult(LeScanCallbackThread.ScanResult result) {
                onScanResult(result);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public void subscribe(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public void startScan() {
        scanner.startScan();
    }

    public void stopScan() {
        scanner.stopScan();
    }

    /**
     * Copies are returned so callers can iterate while scans and callbacks change the collections.
     */
    public synchronized List<RobotImpl> getFoundRobots() {
        return new ArrayList<>(foundRobots.values());
    }

    public synchronized List<Robot> getConnectedRobots() {
        return new ArrayList<>(connectedRobots);
    }

    public synchronized boolean isConnected(Robot robot) {
        return connectedRobots.contains(robot);
    }

    public void connectToRobot(RobotImpl robot) {
        robot.connect(context);
    }

    private void onScanResult(LeScanCallbackThread.ScanResult result) {
        int[] typeAndColor = parseRobotAdvertisement(result.getScanRecord());
        if (typeAndColor == null) {
            return;
        }
        RobotImpl robot;
        synchronized (this) {
            String address = result.getDevice().getAddress();
            // An address already seen is ignored, so each robot is discovered once, even if its
            // advertisement changes.
            if (foundRobots.containsKey(address)) {
                return;
            }
            robot = new RobotImpl(this, result.getDevice(),
                    RobotTypeInternal.values()[typeAndColor[0]], typeAndColor[1]);
            foundRobots.put(address, robot);
        }
        eventBus.post(new RobotDiscovered(robot));
    }

    /**
     * The robot type ordinal and colour index a scan record advertises, or null when it is no
     * robot's.
     */
    public static int[] parseRobotAdvertisement(byte[] scanRecord) {
        // Walks AD structures: a length byte, then that many bytes starting with the AD type.
        // Example: 05 FF FF FF 01 02 is manufacturer data with company id 0xFFFF, type 1 (DOT) and
        // colour 2, giving {1, 2}.
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // index + length is the structure's last byte, so a zero length or a structure running
            // past the end stops the walk.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            // Five bytes cover the AD type, the two company id bytes, the robot type and the
            // colour; shorter manufacturer data is skipped.
            if ((scanRecord[index + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && length >= 5) {
                int companyId = (scanRecord[index + 2] & 0xFF) | (scanRecord[index + 3] & 0xFF) << 8;
                int type = scanRecord[index + 4] & 0xFF;
                // A type past the last RobotTypeInternal is not a robot's, and the walk goes on to
                // later structures.
                if (companyId == ROBOT_COMPANY_ID && type < RobotTypeInternal.values().length) {
                    return new int[]{type, scanRecord[index + 5] & 0xFF};
                }
            }
            // Skips the length byte and the structure it counts.
            index += length + 1;
        }
        return null;
    }

    void onRobotConnected(RobotImpl robot) {
        synchronized (this) {
            // A repeated connected callback is ignored, so RobotConnected is posted once per
            // connection.
            if (connectedRobots.contains(robot)) {
                return;
            }
            connectedRobots.add(robot);
        }
        eventBus.post(new RobotConnected(robot));
    }

    void onRobotDisconnected(RobotImpl robot) {
        synchronized (this) {
            // RobotDisconnected is posted only for a robot that was connected; a missing service
            // or failed setup never posts it.
            if (!connectedRobots.remove(robot)) {
                return;
            }
        }
        eventBus.post(new RobotDisconnected(robot));
    }
}
