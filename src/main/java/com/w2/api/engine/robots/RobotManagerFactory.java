/*
 * Keeps one robot manager per application context, built on demand from the device's Bluetooth
 * adapter. Callers may pass any context: its application context is taken and compared by identity
 * with the one the current manager holds.
 */
package com.w2.api.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.impl.engine.robots.RobotManagerImpl;

/**
 * Gives the one robot manager of the application.
 */
public class RobotManagerFactory {
    private static RobotManagerImpl sRobotManager;

    public static synchronized RobotManagerImpl getRobotManager(Context context) throws APIException {
        if (context == null) {
            APIException.throwException(APIException.ErrorCode.MISSING_CONTEXT, "No context for the robot manager");
        }
        Context application = context.getApplicationContext();
        // A new manager is built when none exists yet or the current one holds another context;
        // the old one is then simply replaced.
        if (sRobotManager == null || sRobotManager.getContext() != application) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (adapter == null) {
                APIException.throwException(APIException.ErrorCode.BLUETOOTH_NOT_SUPPORTED, "This device has no Bluetooth");
            }
            sRobotManager = new RobotManagerImpl(application, adapter);
        }
        return sRobotManager;
    }
}
