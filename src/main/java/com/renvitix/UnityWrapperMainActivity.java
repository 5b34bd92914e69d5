package com.renvitix;

import android.support.v4.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

/**
 * Host activity for the Unity player: hands the activity's lifecycle on to the player that the
 * subclass creates.
 */
public class UnityWrapperMainActivity extends FragmentActivity {
    protected UnityPlayer mUnityPlayer;
    protected RobotManagementToggleFragment mRobotToggleFragment;

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
