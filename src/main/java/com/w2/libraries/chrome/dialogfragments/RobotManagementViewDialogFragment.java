/*
 * Shows a dialog listing the robots found by the robot manager, scans for as long as the fragment
 * lives, and connects whichever row is tapped. onCreateDialog obtains the manager, subscribes this
 * fragment to it, starts the scan and fills the list. The onEventMainThread handlers rebuild the
 * list on each discovery or connection, and onDestroy unsubscribes and stops the scan.
 * updateRobotList refills the adapter and the robots list together, so a row's position is also
 * the index of its robot.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDiscovered;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Robot discovery: scans while it is open, lists the robots found and connects the one tapped.
 */
public class RobotManagementViewDialogFragment extends DialogFragment {
    public static final String TAG = "RobotDiscoveryDialog";

    private RobotManagerImpl robotManager;
    private ArrayAdapter<String> robotNames;
    private List<RobotImpl> robots = new ArrayList<>();

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public static void showRobotDiscoveryDialog(Activity activity) {
        new RobotManagementViewDialogFragment()
                .show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        robotNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(robotNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This relies on updateRobotList having rebuilt the rows and robots together, so
                // position matches the index in robots.
                robotManager.connectToRobot(robots.get(position));
            }
        });
        // If getting the manager throws, robotManager stays null and the dialog opens with an
        // empty list, so no row can be tapped. onDestroy's null check then skips the cleanup.
        try {
            robotManager = RobotManagerFactory.getRobotManager(getActivity());
            robotManager.subscribe(this);
            robotManager.startScan();
            updateRobotList();
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
        return new AlertDialog.Builder(getActivity()).setView(list).create();
    }

    @Override
    public void onDestroy() {
        if (robotManager != null) {
            robotManager.unsubscribe(this);
            robotManager.stopScan();
        }
        super.onDestroy();
    }

    /**
     * Each event rebuilds the whole list rather than appending, so the row order always follows
     * getFoundRobots.
     */
    public void onEventMainThread(RobotDiscovered event) {
        updateRobotList();
    }

    public void onEventMainThread(RobotConnected event) {
        updateRobotList();
    }

    /**
     * Replaces robots with the manager's current list and relabels every row as type, colour index
     * and an optional connected suffix. For example, a connected robot whose type prints as DOT
     * with colour 2 reads "DOT (colour 2) connected".
     */
    private void updateRobotList() {
        robots = robotManager.getFoundRobots();
        robotNames.clear();
        for (RobotImpl robot : robots) {
            robotNames.add(robot.getRobotTypeInternal() + " (colour " + robot.getPersonalityColorIndex() + ")"
                    + (robotManager.isConnected(robot) ? " connected" : ""));
        }
    }
}
