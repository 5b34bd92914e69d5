/*
 * Hosts the Unity player view in this activity's layout beside a robot-management toggle fragment,
 * and keeps the latest instance in a static field for getInstance. onCreate sets that field before
 * the superclass runs. It then configures the app, inflates the layout, and attaches the fragment
 * and the player view, in that order.
 */
package com.renvitix.pathandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renvitix.UnityWrapperMainActivity;
import com.unity3d.player.UnityPlayer;
import com.w2.libraries.chrome.utils.PermissionUtil;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

public class MainActivity extends UnityWrapperMainActivity {
    private static MainActivity sMainActivity;

    public static MainActivity getInstance() {
        return sMainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //sets the singleton before super.onCreate
        sMainActivity = this;
        super.onCreate(savedInstanceState);

        //turns off the first user experience
        WWConfiguration.initialize(this);
        WWConfiguration.getInstance().setFirstUserExperience(false, this.getApplicationContext());

        setContentView(R.layout.activity_main);
        startToggleControl();

        mUnityPlayer = new UnityPlayer(this);
        // unityViewLayout is found only because setContentView ran above; called earlier,
        // findViewById would return null.
        View unityPlayerView = mUnityPlayer.getView();
        ((LinearLayout) findViewById(R.id.unityViewLayout)).addView(unityPlayerView);

        // A launcher MAIN intent reaching an activity that is not its task's root is a duplicate
        // launch, so it is finished and the app name is never passed to PermissionUtil.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        PermissionUtil.setAppName(getString(R.string.app_name));
    }
    
    private void startToggleControl() {
        if(mRobotToggleFragment == null) {
            mRobotToggleFragment = new RobotManagementToggleFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.toggle_container, mRobotToggleFragment)
                .commit();
    }
}
