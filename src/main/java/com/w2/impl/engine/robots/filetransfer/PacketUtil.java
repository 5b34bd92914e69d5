package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds CommandPacketWriters. Each writePacket replaces the characteristic's value.
 */
public class PacketUtil {
	private static final String TAG = "PacketUtil";
	/**
	 * size in bytes of a byte field.
	 */
	public static final int BYTE = 1;

	/**
	 * size in bytes of a short field.
	 */
	public static final int SHORT = 2;

	/**
	 * size in bytes of an int field.
	 */
	public static final int INT = 4;

	/**
	 * number of bytes allowed for file name.
	 */
	public static final int FILE_NAME_LENGTH = 16;

	/**
	 * construct notification request packet.
	 * 
	 * @throws IOException
	 */
	public static CommandPacketWriter createNotificationPktWriter(
			final int notificationPacketSizeBytes) throws IOException {
		// Produces a 3-byte value: the opcode as UINT8 at offset 0, then the packet size as
		// little-endian UINT16 at offset 1. For example, size 20 gives [op, 0x14, 0x00].
		return new CommandPacketWriter() {

			@Override
			public void writePacket(
					BluetoothGattCharacteristic fileTransferControlCharacteristic) {
				// Sets the length first; formatted setValue calls only write within the existing
				// value.
				byte[] notificationPacket = new byte[BYTE + SHORT];

				// op-code and start address.
				fileTransferControlCharacteristic.setValue(notificationPacket);
				// op-code.
				fileTransferControlCharacteristic.setValue(
						OpCode.REQUEST_RECEIPT.getOpCode(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// packet size.
				fileTransferControlCharacteristic.setValue(
						notificationPacketSizeBytes,
						BluetoothGattCharacteristic.FORMAT_UINT16, 1);

				LoggingHelper
						.i(TAG,
								"notificationPacket: <%s>",
								LoggingHelper
										.byteArrayToHexString(fileTransferControlCharacteristic
												.getValue()));
			}
		};
	}

	/**
	 * construct initialize file transfer packet.
	 * 
	 * @param fileName
	 *            - the name of the file
	 * @param fileChksum
	 *            - the checksum of the file.
	 * @return CommandPacketWriter
	 * @throws IOException
	 */
	public static CommandPacketWriter createInitFileTransferPktWriter(
			String fileName, final int fileChksum) throws IOException {

		// Encoded when the writer is created. FileInfo's check keeps a name to 16 bytes.
		final byte[] fNameBytes = fileName.getBytes("UTF-8");
		return new CommandPacketWriter() {

			@Override
			public void writePacket(
					BluetoothGattCharacteristic fileTransferControlCharacteristic) {
				// 20 bytes: the name zero-padded to 16 bytes, then the checksum. For example,
				// 0x01020304 gives bytes 04 03 02 01 at offsets 16 to 19.
				byte[] initPacket = new byte[FILE_NAME_LENGTH + INT];

				// filename.
				System.arraycopy(fNameBytes, 0, initPacket, 0,
						fNameBytes.length);

				// checksum.
				ByteBuffer buffer = ByteBuffer.allocate(INT);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(fileChksum);
				System.arraycopy(buffer.array(), 0, initPacket,
						FILE_NAME_LENGTH, INT);

				fileTransferControlCharacteristic.setValue(initPacket);

				LoggingHelper
						.i(TAG,
								"notificationPacket: <%s>",
								LoggingHelper
										.byteArrayToHexString(fileTransferControlCharacteristic
												.getValue()));
			}
		};
	}

	/**
	 * Construction opcode transfer packet.
	 * 
	 * @param opCode
	 *            - the operation code.
	 * @return CommandPacketWriter
	 */
	public static CommandPacketWriter createOpCodePktWriter(final OpCode opCode) {
		return new CommandPacketWriter() {

			@Override
			public void writePacket(
					BluetoothGattCharacteristic fileTransferControlCharacteristic) {
				// Only the low 8 bits of the opcode are sent.
				byte[] opCodePacket = new byte[BYTE];
				opCodePacket[0] = (byte) opCode.getOpCode();

				fileTransferControlCharacteristic.setValue(opCodePacket);

				LoggingHelper
						.i(TAG,
								"send opCode packet: <%s>",
								LoggingHelper
										.byteArrayToHexString(fileTransferControlCharacteristic
												.getValue()));
			}
		};
	}

	/**
	 * Construct a start transferring packet.
	 * 
	 * @param dest
	 *            - the receiver of this stream; NONE and NVT1 map to NVT1, otherwise NRF or DFU
	 * @param fileSize
	 *            - the size of the file.
	 * @param encoding
	 *            - the encoding type; the packet always carries encoding 1.
	 * @param chksumType
	 *            - checksum type; the packet always carries checksum type 0.
	 * @return CommandPacketWriter
	 */
	public static CommandPacketWriter createStartPktWriter(final TransferDestination dest,
			final int fileSize, final Encoding encoding,
			final ChecksumType chksumType) {

	   // NVT1 is also the value kept for any destination not listed.
	   FileDest destination = FileDest.NVT1;
	   switch(dest) {
	      case NONE:
	      case NVT1:
	         destination = FileDest.NVT1;
	         break;
   	   case NRF:
   	      destination = FileDest.NRF;
   	      break;
   	   case DFU:
   	      destination = FileDest.DFU;
   	      break;
	   }
	   
	   final char destCode = destination.getCode();
		return new CommandPacketWriter() {

			@Override
			public void writePacket(
					BluetoothGattCharacteristic fileTransferControlCharacteristic) {
				// 12 bytes: destination code as UINT32 at 0, file size as UINT32 at 4, 0x0001 as
				// UINT16 at 8, 0x0000 as UINT16 at 10. All are little-endian.
				byte[] startPacket = new byte[INT * 3];
		      // The write type stays set on this characteristic object for later writes through
		      // it.
		      fileTransferControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				fileTransferControlCharacteristic.setValue(startPacket);
				fileTransferControlCharacteristic.setValue(destCode,
				      BluetoothGattCharacteristic.FORMAT_UINT32,
						0);
				fileTransferControlCharacteristic.setValue(
						fileSize, BluetoothGattCharacteristic.FORMAT_UINT32, INT);
				fileTransferControlCharacteristic.setValue(
				      0x0001, BluetoothGattCharacteristic.FORMAT_UINT16, INT + INT);
				fileTransferControlCharacteristic.setValue(
				      0x0000, BluetoothGattCharacteristic.FORMAT_UINT16, INT + INT + SHORT);

				LoggingHelper
						.i(TAG,
								"startPacket: <%s>",
								LoggingHelper
										.byteArrayToHexString(fileTransferControlCharacteristic
												.getValue()));
			}
		};
	}

	/**
	 * Construct a data packet for file transfer.
	 * 
	 * @param bytes
	 *            data block written as the characteristic value
	 * 
	 * @return CommandPacketWriter that can be used to construct data packet for
	 *         file transferring.
	 * 
	 */
	public static CommandPacketWriter createFileChunkWriter(final byte[] bytes) {
		return new CommandPacketWriter() {
			@Override
			public void writePacket(BluetoothGattCharacteristic characteristic) {
				// The array is captured as given when the writer is created. Changes made to it
				// before writePacket runs appear in the packet.
				characteristic.setValue(bytes);
			}
		};
	}
}
