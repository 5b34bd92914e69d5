/*
 * Carries one Bluetooth LE scan report (the device, its signal strength and its raw advertisement
 * record) in the nested ScanResult holder, whose fields are set once in its constructor.
 */
package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * Holds what a Bluetooth LE scan reports of one device.
 */
public class LeScanCallbackThread {

    public static class ScanResult {
        private final BluetoothDevice device;
        private final int rssi;
        private final byte[] scanRecord;

        public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        /**
         * Returns the array passed to the constructor itself, so a change made through one holder
         * is seen by all.
         */
        public byte[] getScanRecord() {
            return scanRecord;
        }
    }
}
