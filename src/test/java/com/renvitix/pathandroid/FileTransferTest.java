package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.engine.robots.filetransfer.ChecksumType;
import com.w2.impl.engine.robots.filetransfer.Encoding;
import com.w2.impl.engine.robots.filetransfer.FileInfo;
import com.w2.impl.engine.robots.filetransfer.FTQueueHandler;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.Fletcher32;
import com.w2.impl.engine.robots.filetransfer.OpCode;
import com.w2.impl.engine.robots.filetransfer.PacketUtil;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInRobot;

/**
 * Files sent to a connected stand-in robot, and the packet and checksum rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private StandInRobot standIn;
    private RobotImpl robot;
    /**
     * The event callbacks append to this list while idleUntil predicates and assertions read it. A
     * copy-on-write list lets a reader iterate a snapshot while an add happens.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void connectRobot() throws Exception {
        controller = AppTestSupport.startApp();
        standIn = new StandInRobot("00:00:00:00:0F:01", RobotTypeInternal.DASH, 1);
        robot = AppTestSupport.connect(controller.get(), standIn);
        // The bus is looked up by the connected robot's id, so registration has to follow connect.
        // Without registration no onEvent method is called, and every wait on events would wait in
        // vain.
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).register(this);
    }

    @After
    public void stopApp() {
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).unregister(this);
        controller.pause().stop().destroy();
    }

    /**
     * The bus picks each onEvent overload by its parameter type. The strings recorded here, such
     * as "progress 40" or "failed Robot rejected BAD", are the exact values the tests compare
     * against.
     */
    public void onEvent(FileTransferProgress event) {
        events.add("progress " + event.getPercentComplete());
    }

    public void onEvent(FileTransferComplete event) {
        events.add("complete");
    }

    public void onEvent(FileTransferFailed event) {
        events.add("failed " + event.getMessage());
    }

    /**
     * The same size and seed always give the same bytes, so a test can build its expected content
     * again, as with bytes(400, 4) at both send and check.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Counts finished transfers. The tests expect each queued file to end with one complete or
     * failed entry, so waiting for ends() == n waits for n files.
     */
    private long ends() {
        return events.stream().filter(e -> e.startsWith("complete") || e.startsWith("failed")).count();
    }

    @Test
    public void twoFilesReachTheRobotInOrder() throws Exception {
        byte[] first = bytes(5000, 1);
        File second = folder.newFile("second.bin");
        Files.write(second.toPath(), bytes(300, 2));

        robot.sendFile(first, "FIRST", TransferDestination.NVT1);
        FileTransfer secondTransfer = robot.sendFile(second, "SECOND", TransferDestination.NRF);
        // Both files are queued before either finishes, so waiting for two endings covers the
        // whole queue.
        idleUntil(() -> ends() == 2);

        // The 5000-byte file reports five progress steps 20 points apart, and the 300-byte file
        // reports only 100. Each complete follows its own file's 100, so the second transfer runs
        // only after the first has completed.
        assertEquals(List.of("progress 20", "progress 40", "progress 60", "progress 80", "progress 100", "complete",
                "progress 100", "complete"), events);
        assertTrue(secondTransfer.isInTerminalState());
        assertArrayEquals(first, standIn.file("FIRST"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), standIn.file("SECOND"));
        assertEquals(Character.valueOf('v'), standIn.destination("FIRST"));
        assertEquals(Character.valueOf('f'), standIn.destination("SECOND"));
    }

    @Test
    public void aRejectedFileFailsAndTheNextOneStillRuns() throws Exception {
        // Only the next file is corrupted, so BAD fails and GOOD, sent after it, is stored intact.
        standIn.corruptNextFile();
        robot.sendFile(bytes(500, 3), "BAD", TransferDestination.NVT1);
        robot.sendFile(bytes(400, 4), "GOOD", TransferDestination.NVT1);
        idleUntil(() -> ends() == 2);

        // The check is at index 1 because BAD records one progress entry before its failure. The
        // failure message starts with the rejection and the file name.
        assertTrue(events.get(1), events.get(1).startsWith("failed Robot rejected BAD"));
        assertEquals("complete", events.get(events.size() - 1));
        assertNull(standIn.file("BAD"));
        assertArrayEquals(bytes(400, 4), standIn.file("GOOD"));
    }

    @Test
    public void cancellingARunningTransferFreesTheQueue() throws Exception {
        // At 200000 bytes, BIG is still running when it is cancelled after its first progress
        // event, and AFTER waits behind it.
        FileTransfer big = robot.sendFile(bytes(200000, 5), "BIG", TransferDestination.NVT1);
        robot.sendFile(bytes(100, 6), "AFTER", TransferDestination.NVT1);
        idleUntil(() -> !events.isEmpty());

        big.cancelTransfer();
        // The two endings are BIG's cancellation failure and AFTER's completion, which shows the
        // cancelled transfer no longer holds the queue.
        idleUntil(() -> ends() == 2);

        assertTrue(big.isInTerminalState());
        assertTrue(events.contains("failed Transfer of BIG cancelled"));
        assertEquals("complete", events.get(events.size() - 1));
        assertArrayEquals(bytes(100, 6), standIn.file("AFTER"));
        assertNull(standIn.file("BIG"));
    }

    @Test
    public void aCancelMessageReachesTheRunningTransfer() throws Exception {
        // This queue handler is separate from the robot's own queue, so the test can post raw
        // StartTransfer and CancelTransfer messages to it.
        FTQueueHandler queue = new FTQueueHandler(robot.getRobotId(), "CANCEL");
        // Before its first transfer there is nothing to release.
        queue.resumeThread();
        FileTransfer big = new FileTransfer(robot, bytes(200000, 12), "BIG", TransferDestination.NVT1);
        // The message's what is the command's integer value and its obj is the transfer. The queue
        // starts sending when its thread handles the message.
        queue.getHandler().obtainMessage(FTQueueHandler.CommandType.StartTransfer.getValue(), big).sendToTarget();
        idleUntil(() -> !events.isEmpty());

        // A cancel sent through the same handler, with the same transfer as obj, must reach the
        // transfer already running rather than wait behind it.
        queue.getHandler().obtainMessage(FTQueueHandler.CommandType.CancelTransfer.getValue(), big).sendToTarget();
        idleUntil(() -> ends() == 1);
        assertEquals("failed Transfer of BIG cancelled", events.get(events.size() - 1));
        // The test created this queue, so the test stops its thread itself.
        queue.quit();
    }

    @Test
    public void aCancelledFilesLateReceiptsLeaveTheNextFileAlone() throws Exception {
        // A receipt on its way while the big file is cancelled comes late only now and then.
        for (int round = 0; round < 10; round++) {
            // The list is cleared each round so that ends() and indexOf see only this round's
            // three files.
            events.clear();
            FileTransfer big = robot.sendFile(bytes(150000, 7), "BIG", TransferDestination.NVT1);
            // QUEUED is cancelled while it still waits behind BIG. Its ending has to land before
            // BIG's failure, because only LAST's entries may follow that failure.
            robot.sendFile(bytes(50, 8), "QUEUED", TransferDestination.NVT1).cancelTransfer();
            robot.sendFile(bytes(333, 9), "LAST", TransferDestination.NVT1);
            idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("progress")));

            big.cancelTransfer();
            idleUntil(() -> ends() == 3);

            // Everything after BIG's cancellation must be LAST's own 100 and complete. No entry
            // caused by BIG's late receipts may appear among LAST's entries.
            assertEquals(List.of("progress 100", "complete"),
                    events.subList(events.indexOf("failed Transfer of BIG cancelled") + 1, events.size()));
            assertArrayEquals(bytes(333, 9), standIn.file("LAST"));
        }
    }

    @Test
    public void aNameTooLongForTheInitPacketIsRefusedAndTheRobotStaysFree() throws Exception {
        // This name has 26 characters, over the 16-byte name limit shown in
        // fileInfoNamesHoldOneToSixteenBytes. sendFile refuses it at once with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> robot.sendFile(bytes(100, 10), "FIRMWARE_BLOB_TOO_LONG.BIN", TransferDestination.NVT1));
        // 14 characters, 21 bytes in UTF-8.
        assertThrows(IllegalArgumentException.class,
                () -> robot.sendFile(bytes(100, 10), "ÉTÉ_ÀÔÛ_ÜÏ.BIN", TransferDestination.NVT1));
        // AFTER.LONG has 10 bytes and goes through, so neither refused name left a transfer
        // holding the robot.
        robot.sendFile(bytes(480, 11), "AFTER.LONG", TransferDestination.NVT1);
        idleUntil(() -> ends() == 1);

        assertArrayEquals(bytes(480, 11), standIn.file("AFTER.LONG"));
    }

    private static byte[] written(CommandPacketWriter writer) {
        // A blank characteristic, with a random UUID and no properties, only gives writePacket
        // somewhere to put its bytes.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        writer.writePacket(characteristic);
        return characteristic.getValue();
    }

    @Test
    public void packetsHaveTheirLayouts() throws Exception {
        // The value 20 is written little-endian after the opcode, as 0x14 then 0x00.
        assertArrayEquals(new byte[]{(byte) OpCode.REQUEST_RECEIPT.getOpCode(), 0x14, 0x00},
                written(PacketUtil.createNotificationPktWriter(20)));
        // The name fills the start of the 20-byte packet, padded with zeros. 0x01020304 ends the
        // packet in little-endian order as 4, 3, 2, 1.
        byte[] init = written(PacketUtil.createInitFileTransferPktWriter("AB", 0x01020304));
        assertEquals(20, init.length);
        assertArrayEquals(new byte[]{'A', 'B', 0, 0}, Arrays.copyOfRange(init, 0, 4));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(init, 16, 20));
        // The destination character comes first. Then 1000 = 0x03E8 sits little-endian in bytes 4
        // to 7, and 1 in bytes 8 to 11.
        assertArrayEquals(new byte[]{'f', 0, 0, 0, (byte) 0xE8, 0x03, 0, 0, 1, 0, 0, 0},
                written(PacketUtil.createStartPktWriter(TransferDestination.NRF, 1000, Encoding.RAW, ChecksumType.FLETCHER32)));
        // NONE goes to NVT1.
        assertEquals('v', written(PacketUtil.createStartPktWriter(TransferDestination.NONE, 1, Encoding.RAW, ChecksumType.FLETCHER32))[0]);
        assertEquals('d', written(PacketUtil.createStartPktWriter(TransferDestination.DFU, 1, Encoding.RAW, ChecksumType.FLETCHER32))[0]);
        // A bare opcode packet is that one byte alone.
        assertArrayEquals(new byte[]{(byte) OpCode.CANCEL_TRANSFER.getOpCode()},
                written(PacketUtil.createOpCodePktWriter(OpCode.CANCEL_TRANSFER)));
    }

    @Test
    public void fletcherSumsMatchValuesWorkedByHand() {
        Fletcher32 sum = new Fletcher32();
        // A fresh sum reads 0xFFFFFFFF, so both 16-bit halves start at 0xFFFF, the values the
        // worked example below begins from.
        assertEquals(0xFFFFFFFF, sum.getValue());
        // 0xFFFF+1 = 0x10000, 0xFFFF+0x10000 = 0x1FFFF; +2: 0x10002 and 0x30001; folded: 3 and 4.
        sum.update(new byte[]{1, 2});
        assertEquals(0x00040003, sum.getValue());
        // Bytes count as signed: 0x80 takes 128 off both sums.
        sum.reset();
        sum.update(new byte[]{(byte) 0x80});
        assertEquals(0xFF7FFF7F, sum.getValue());
        // An offset of 1 with a length of 2 runs one byte past a two-byte array. The overrun
        // surfaces as ArrayIndexOutOfBoundsException, not as an argument error.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> sum.update(new byte[2], 1, 2));
    }

    @Test
    public void fileInfoNamesHoldOneToSixteenBytes() throws Exception {
        // An empty name and a 17-letter name are both refused, while 16 letters fit.
        assertThrows(IllegalArgumentException.class, () -> new FileInfo("", 1));
        assertThrows(IllegalArgumentException.class, () -> new FileInfo("ABCDEFGHIJKLMNOPQ", 1));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        new FileInfo("ABCDEFGHIJKLMNOP", 0x0A0B0C0D).updateCharacteristic(characteristic);
        byte[] value = characteristic.getValue();
        assertEquals(20, value.length);
        // The size goes little-endian into the last four of the 20 bytes, after the 16-byte name
        // field.
        assertArrayEquals(new byte[]{0x0D, 0x0C, 0x0B, 0x0A}, Arrays.copyOfRange(value, 16, 20));
    }
}
