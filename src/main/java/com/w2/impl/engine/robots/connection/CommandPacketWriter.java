package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Puts one packet into a characteristic's value, ready to be written to the robot.
 */
public interface CommandPacketWriter {
    void writePacket(BluetoothGattCharacteristic characteristic);
}
