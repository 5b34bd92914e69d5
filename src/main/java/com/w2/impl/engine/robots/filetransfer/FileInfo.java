package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * File name and checksum, written together into the file transfer control characteristic.
 */
public class FileInfo {
	public static final int MAX_FILE_NAME_LENGTH = 16;

	final byte[] fileName;
	final int checksum;

	public FileInfo(String fileName, int checksum)
			throws UnsupportedEncodingException {
		// The limit counts encoded bytes, which is what the init packet holds.
		this.fileName = fileName.getBytes("UTF-8");
		if (this.fileName.length <= 0 || this.fileName.length > MAX_FILE_NAME_LENGTH) {
			throw new IllegalArgumentException(String.format(
					"File name length must be between 1 and %s bytes in UTF-8",
					MAX_FILE_NAME_LENGTH));
		}

		this.checksum = checksum;
	}

	/**
	 * Overwrite the contents of {@code characteristic} with this File Info structure
	 * 
	 * @param characteristic
	 *            - BluetoothGattCharacteristic
	 * @return characteristic - the original instance
	 * @throws IOException
	 */
	public BluetoothGattCharacteristic updateCharacteristic(
			BluetoothGattCharacteristic characteristic) throws IOException {

		// The name bytes are followed by 4 bytes for the checksum. For example, a 5-byte name
		// gives a 9-byte value with the checksum at offset 5.
		byte[] fileInfo = new byte[fileName.length + 4];

		System.arraycopy(fileName, 0, fileInfo, 0, fileName.length);
		// The checksum is stored little-endian. If either setValue returns false, an IOException
		// is thrown.
		if (!characteristic.setValue(fileInfo)
				|| !characteristic.setValue(this.checksum, BluetoothGattCharacteristic.FORMAT_UINT32,  this.fileName.length)) {
			throw new IOException(String.format(
					"Failed write FileInfo(%s, %d) to fileTransferControlCharacteristic", new String(this.fileName), this.checksum));
		}

		return characteristic;
	}
}
