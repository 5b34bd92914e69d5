package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static com.renvitix.pathandroid.AppTestSupport.toggleImages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.impl.engine.robots.scanner.BTScanner;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.utils.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRobot;

/**
 * Robots found and connected from the toggle, with two stand-in robots and a device that is no
 * robot.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInRobot dash;
    private StandInRobot dot;
    private RobotManagementViewDialogFragment discovery;

    @Before
    public void startApp() {
        controller = AppTestSupport.startApp();
        activity = controller.get();
        dash = new StandInRobot("00:00:00:00:0D:01", RobotTypeInternal.DASH, 2);
        dot = new StandInRobot("00:00:00:00:0D:02", RobotTypeInternal.DOT, 4);
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    private static boolean scanning() {
        // Scanning is judged by whether the shadow LE scanner holds any scan callback, not by the
        // app's own state.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private static int robotImage(ImageView image) {
        // Returns 0 when there is no drawable. Otherwise it returns the resource the drawable was
        // made from, for comparison with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps the toggle, lets both robots and the other device advertise, and taps the Dash, then
     * the Dot.
     */
    private void connectBothFromTheToggle() {
        toggleImages(activity).get(0).performClick();
        idleUntil(RobotsTest::scanning);
        // The dialog is looked up by its tag once scanning is seen, by which time the tap has
        // shown it.
        discovery = (RobotManagementViewDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RobotManagementViewDialogFragment.TAG);
        dash.advertise();
        dot.advertise();
        // A third device advertises a manufacturer record that is not the robots', so the list
        // settles at two entries, not three.
        StandInRobot.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:0E:01"),
                new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF, 0x4C, 0x00, 0, 2});
        ListView list = AppTestSupport.find(discovery.getDialog().getWindow().getDecorView(), ListView.class);
        idleUntil(() -> list.getCount() == 2);
        // The Dash's label shows the colour number it was given at construction.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("DASH (colour 2)"));

        list.performItemClick(null, 0, 0);
        // The Dot is tapped only after the Dash shows on the toggle, so the Dot's connection
        // begins after the Dash's icon is in place.
        idleUntil(() -> toggleImages(activity).size() == 1 && robotImage(toggleImages(activity).get(0)) == R.drawable.dash_icon);
        list.performItemClick(null, 1, 1);
        idleUntil(() -> toggleImages(activity).size() == 2);
    }

    @Test
    public void findAndConnectShowsEachRobotInItsColour() {
        connectBothFromTheToggle();

        ImageView dashImage = toggleImages(activity).get(0);
        ImageView dotImage = toggleImages(activity).get(1);
        assertEquals(R.drawable.dash_icon, robotImage(dashImage));
        // Each icon is tinted SRC_IN with the palette entry at its robot's colour number: 2 for
        // the Dash and 4 for the Dot.
        assertEquals(new PorterDuffColorFilter(Helper.PERSONALITY_COLORS[2], PorterDuff.Mode.SRC_IN), dashImage.getColorFilter());
        assertEquals(R.drawable.dot_icon, robotImage(dotImage));
        assertEquals(new PorterDuffColorFilter(Helper.PERSONALITY_COLORS[4], PorterDuff.Mode.SRC_IN), dotImage.getColorFilter());
        int buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.fragment_toggle_button_size);
        // The second icon's negative left margin of half a button size makes it overlap the first.
        assertEquals(-buttonSize / 2, ((LinearLayout.LayoutParams) dotImage.getLayoutParams()).leftMargin);

        discovery.dismiss();
        // Dismissing the dialog ends the scan.
        idleUntil(() -> !scanning());
    }

    @Test
    public void robotsThatLeaveAreTakenOffTheToggle() throws Exception {
        connectBothFromTheToggle();

        // Dropping a robot removes its icon. With no robots left, the toggle shows the plus image
        // again and the manager lists no connected robots.
        dot.drop();
        idleUntil(() -> toggleImages(activity).size() == 1);
        assertEquals(R.drawable.dash_icon, robotImage(toggleImages(activity).get(0)));

        dash.drop();
        idleUntil(() -> toggleImages(activity).get(0).getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) toggleImages(activity).get(0).getDrawable()).getBitmap())
                .getCreatedFromResId() == R.drawable.chrome_overall_button_plus);
        assertTrue(RobotManagerFactory.getRobotManager(activity).getConnectedRobots().isEmpty());
    }

    @Test
    public void personalityUpdateRedrawsTheToggle() throws Exception {
        connectBothFromTheToggle();
        ImageView before = toggleImages(activity).get(0);
        RobotImpl robot = (RobotImpl) RobotManagerFactory.getRobotManager(activity).getConnectedRobots().get(0);

        // The update is posted with no idling and rebuilds the toggle's images at once. A new
        // ImageView takes the first place, and both robots still have one each.
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).post(new RobotPersonalityUpdated());

        assertNotSame(before, toggleImages(activity).get(0));
        assertEquals(2, toggleImages(activity).size());
    }

    @Test
    public void scannerStartsStopsAndRestarts() {
        // This scanner has its own looper and a callback that ignores results. Its state is
        // checked both through isScanningEnabled and through the shadow scanner.
        BTScanner scanner = new BTScanner(BluetoothAdapter.getDefaultAdapter(), result -> { });
        assertFalse(scanner.isScanningEnabled());

        scanner.startScan();
        // Commands run on the scanner's looper, so the test idles that looper before each check.
        shadowOf(scanner.getLooper()).idle();
        assertTrue(scanner.isScanningEnabled() && scanning());
        // A restart leaves nothing queued that would restart it again.
        scanner.startScan();
        shadowOf(scanner.getLooper()).idle();
        assertTrue(scanner.isScanningEnabled() && scanning());
        // A next scheduled task time of zero means nothing is left queued on the looper.
        assertTrue(shadowOf(scanner.getLooper()).getNextScheduledTaskTime().isZero());
        scanner.stopScan();
        // A second stop on a stopped scanner changes nothing.
        scanner.stopScan();
        shadowOf(scanner.getLooper()).idle();
        assertFalse(scanner.isScanningEnabled() || scanning());
        // Commands sent before the scanner's thread handles the one before them all count.
        scanner.startScan();
        scanner.stopScan();
        shadowOf(scanner.getLooper()).idle();
        assertFalse(scanner.isScanningEnabled() || scanning());
        scanner.startScan();
        scanner.stopScan();
        // After start, stop, start, the last command wins, so scanning is on after idling.
        scanner.startScan();
        shadowOf(scanner.getLooper()).idle();
        assertTrue(scanner.isScanningEnabled() && scanning());
        scanner.stopScan();

        // The requested length is stored in scanLengthMillis, read here by reflection. 1000 is
        // raised to 4000, while 0 and 6000 are kept as given.
        scanner.startPeriodicScan(1000);
        assertEquals(4000, (int) ReflectionHelpers.getField(scanner, "scanLengthMillis"));
        scanner.startPeriodicScan(0);
        assertEquals(0, (int) ReflectionHelpers.getField(scanner, "scanLengthMillis"));
        scanner.startPeriodicScan(6000);
        assertEquals(6000, (int) ReflectionHelpers.getField(scanner, "scanLengthMillis"));
        // The test created this scanner, so it stops the scanner's thread itself.
        scanner.quit();
    }

    @Test
    public void onlyOurManufacturerDataCountsAsARobot() {
        // The record's last two bytes come back as the array, here 1 and 4.
        assertArrayEquals(new int[]{1, 4}, RobotManagerImpl.parseRobotAdvertisement(
                new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 4}));
        // Another company's data, a type past the last one, a record cut short, no record.
        assertNull(RobotManagerImpl.parseRobotAdvertisement(new byte[]{5, (byte) 0xFF, 0x4C, 0x00, 1, 4}));
        assertNull(RobotManagerImpl.parseRobotAdvertisement(new byte[]{5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 6, 4}));
        assertNull(RobotManagerImpl.parseRobotAdvertisement(new byte[]{5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1}));
        // A null advertisement gives null rather than an exception.
        assertNull(RobotManagerImpl.parseRobotAdvertisement(null));
    }
}
