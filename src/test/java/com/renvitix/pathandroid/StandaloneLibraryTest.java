package com.renvitix.pathandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import com.w2.api.engine.components.sensors.HeadPosition;
import com.w2.api.engine.constants.AndroidDeviceInfo;
import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.BatteryChargeMode;
import com.w2.api.engine.constants.BatteryLevel;
import com.w2.api.engine.constants.ShellColor;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.logging.LoggingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Library calls that no screen uses: the device table, readings, constants, errors and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneLibraryTest {
    private static final byte[] C9_08_08 = {(byte) 0xC9, 0x08, 0x08};
    private static final byte[] C9_18_1C = {(byte) 0xC9, 0x18, 0x1C};

    @Test
    public void deviceTableGivesIntervalsAndRobotCounts() {
        assertArrayEquals(C9_08_08, AndroidDeviceSupport.GetConnectionInterval("Nexus 7", "21"));
        assertEquals(1, AndroidDeviceSupport.GetMaxRobotConnection("Nexus 7", "21"));
        assertArrayEquals(C9_18_1C, AndroidDeviceSupport.GetConnectionInterval("Nexus 7", "23"));
        assertEquals(AndroidDeviceInfo.MaxRobotConnections, AndroidDeviceSupport.GetMaxRobotConnection("Nexus 7", "23"));
        // The 19 to 22 range holds both bounds.
        assertEquals(1, AndroidDeviceSupport.GetMaxRobotConnection("nexus 7", "19"));
        assertEquals(1, AndroidDeviceSupport.GetMaxRobotConnection("Nexus 7", "22"));
        assertArrayEquals(C9_18_1C, AndroidDeviceSupport.GetConnectionInterval("Nexus 7", "18"));

        assertArrayEquals(new byte[]{(byte) 0xC9, 0x18, 0x18}, AndroidDeviceSupport.GetConnectionInterval("kffowi", "25"));
        assertEquals("2015 Kindle Fire 7", AndroidDeviceSupport.GetUserFacingName("kffowi"));
        assertArrayEquals(C9_08_08, AndroidDeviceSupport.GetConnectionInterval("Acer Chromebook 14", "25"));
        assertEquals("Acer Chromebook 14", AndroidDeviceSupport.GetUserFacingName("Acer Chromebook 14"));

        AndroidDeviceSupport.forcedIntervalSet((byte) 28, (byte) 24);
        assertArrayEquals(C9_18_1C, AndroidDeviceSupport.GetConnectionInterval("Nexus 4", "not a number"));
        assertArrayEquals(new byte[]{0x18, 0x1C}, AndroidDeviceSupport.forcedIntervalGet());
        AndroidDeviceSupport.forcedIntervalClear();
        assertArrayEquals(C9_08_08, AndroidDeviceSupport.GetConnectionInterval("Nexus 4", "25"));
        assertNull(AndroidDeviceSupport.forcedIntervalGet());
        assertThrows(NumberFormatException.class, () -> AndroidDeviceSupport.GetConnectionInterval("Nexus 4", "twenty"));
        assertThrows(NumberFormatException.class, () -> AndroidDeviceSupport.GetMaxRobotConnection("Unknown", "x"));
    }

    @Test
    public void readingsAndConstantsFollowTheirComments() throws Exception {
        HeadPosition head = new HeadPosition();
        head.parseJson(new JSONObject("{\"degree\":90}"));
        assertEquals(1.5708, head.getRadians(), 0.0001);
        head.parseJson(new JSONObject("{\"other\":10}"));
        assertEquals(1.5708, head.getRadians(), 0.0001);

        assertEquals(BatteryLevel.BATTERY_LEVEL_NORMAL, BatteryLevel.EnumFromValue(10));
        assertEquals(BatteryLevel.BATTERY_LEVEL_UNKNOWN, BatteryLevel.EnumFromValue(5));
        assertEquals("normal", BatteryLevel.BATTERY_LEVEL_NORMAL.toString());
        // valueOf(int) goes by position, EnumFromValue by value.
        assertEquals(BatteryChargeMode.BATTERY_CHARGE_MODE_UNKNOWN, BatteryChargeMode.valueOf(3));
        assertEquals(BatteryChargeMode.BATTERY_CHARGE_MODE_UNKNOWN, BatteryChargeMode.EnumFromValue(3));
        assertEquals(BatteryChargeMode.BATTERY_CHARGE_MODE_UNKNOWN, BatteryChargeMode.EnumFromValue(9999));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> BatteryChargeMode.valueOf(9999));
        assertEquals("dock", BatteryChargeMode.valueOf(2).toString());
        assertEquals(ShellColor.BLACK_BLUE, ShellColor.valueOf(2));
        assertEquals(ShellColor.UNKNOWN, ShellColor.EnumFromValue(7));
        assertEquals("black/blue", ShellColor.BLACK_BLUE.toString());
    }

    @Test
    public void errorsAreFormattedAndLogsAreSplit() {
        APIException error = assertThrows(APIException.class,
                () -> APIException.throwException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "bad %d", 5));
        assertEquals("bad 5", error.getMessage());
        assertEquals("bad 5", error.getDescription());
        assertEquals(APIException.ErrorCode.FILE_TRANSFER_ERROR, error.getErrorCode());
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Throwing exception code FILE_TRANSFER_ERROR - bad 5")).count());

        ShadowLog.clear();
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 2500; i++) {
            message.append((char) ('a' + i % 26));
        }
        LoggingHelper.logLargeString("Big", Log.INFO, message.toString());
        List<Integer> pieces = ShadowLog.getLogs().stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Big: ") && !msg.contains("UTF8"))
                .map(msg -> msg.length() - "Big: ".length()).collect(Collectors.toList());
        assertEquals(List.of(1024, 1024, 452), pieces);
    }
}
