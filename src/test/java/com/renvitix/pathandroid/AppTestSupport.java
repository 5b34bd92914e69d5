/*
 * Robolectric test helpers that launch MainActivity with Bluetooth enabled and step the main
 * looper until a condition holds. connect drives the app's robot manager through scanning, finding
 * and connecting a StandInRobot, using idleUntil to wait at each stage. It returns the newly found
 * robot. toggleImages and find let tests inspect the resulting views.
 */
package com.renvitix.pathandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInRobot;

/**
 * Starts the app as the launcher does and waits for what its threads deliver to the main looper.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static ActivityController<MainActivity> startApp() {
        // Bluetooth is enabled before setup, so the activity sees it on from its first lifecycle
        // calls.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, postCreate, resume and visible in turn, as a launcher start
        // would.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Runs the main looper, 20 ms of its clock at a time, until the condition holds (10 s at most).
     */
    static void idleUntil(BooleanSupplier condition) {
        // The 10 s limit is measured on the wall clock, while each pass moves the looper's own
        // clock by 20 ms, so the two clocks diverge.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short real sleep gives threads outside the looper time to post work before
                // the next pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Scans through the app's robot manager until the stand-in is found, then connects it.
     */
    static RobotImpl connect(MainActivity activity, StandInRobot standIn) throws APIException {
        RobotManagerImpl manager = RobotManagerFactory.getRobotManager(activity);
        // Counts are taken before scanning so the waits below detect a new robot even when others
        // are already found or connected.
        int connected = manager.getConnectedRobots().size();
        int found = manager.getFoundRobots().size();
        manager.startScan();
        idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        standIn.advertise();
        idleUntil(() -> manager.getFoundRobots().size() > found);
        manager.stopScan();
        // Takes the robot at the old count, which assumes new robots are appended; with 2 already
        // found, that is index 2.
        RobotImpl robot = manager.getFoundRobots().get(found);
        manager.connectToRobot(robot);
        idleUntil(() -> manager.getConnectedRobots().size() > connected);
        return robot;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Every child of the toggle is cast to ImageView, so a child of any other kind throws
     * ClassCastException.
     */
    static List<ImageView> toggleImages(MainActivity activity) {
        LinearLayout toggle = activity.findViewById(R.id.chrome_toggle_button);
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < toggle.getChildCount(); i++) {
            images.add((ImageView) toggle.getChildAt(i));
        }
        return images;
    }

    /**
     * Depth-first search in child order that counts the root itself. The first match wins, and
     * null means none was found.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
