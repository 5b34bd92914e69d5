/*
 * Starts the app under Robolectric through AppTestSupport and checks what MainActivity shows: the
 * engine's UnityPlayer view, the robot toggle with its plus image, the timed connect prompt and
 * the privacy link. Events are posted on WWEventBus from the test's main thread. The connect
 * prompt appears at once, while the privacy handling runs only after the main looper is idled.
 */
package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static com.renvitix.pathandroid.AppTestSupport.toggleImages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.w2.api.engine.constants.RobotType;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = AppTestSupport.startApp();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheEngineAndThePlusToggle() {
        // The application object is the app's own class, and start-up has initialised the signal
        // library.
        assertTrue(RuntimeEnvironment.getApplication() instanceof wwUnityApplication);
        assertTrue(WWSignal.isInitialized());
        LinearLayout engineLayout = activity.findViewById(R.id.unityViewLayout);
        assertTrue(engineLayout.getChildAt(0) instanceof UnityPlayer);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.toggle_container)
                instanceof RobotManagementToggleFragment);

        // The toggle's image is set some time after start, so the test idles until the image
        // exists before checking it.
        idleUntil(() -> toggleImages(activity).get(0).getDrawable() != null);
        assertEquals(1, toggleImages(activity).size());
        BitmapDrawable plus = (BitmapDrawable) toggleImages(activity).get(0).getDrawable();
        assertEquals(R.drawable.chrome_overall_button_plus, shadowOf(plus.getBitmap()).getCreatedFromResId());
        // The key is read with a default of true, so false here means start-up stored false, not
        // that the key is missing.
        assertFalse(activity.getSharedPreferences(WWConfiguration.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(WWConfiguration.KEY_FIRST_USER_EXPERIENCE, true));
    }

    @Test
    public void connectPromptShowsTheRobotIconForItsDuration() {
        View prompt = activity.findViewById(R.id.chrome_dialog);
        ImageView icon = activity.findViewById(R.id.chrome_dialog_robot);

        // Posted on the main thread, the event reaches the toggle at once.
        WWEventBus.getInstance().post(new ChromeDialogShow("Connect your Dot", RobotType.DOT, 1500));
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Connect your Dot",
                ((TextView) activity.findViewById(R.id.chrome_dialog_text)).getText().toString());
        assertEquals(R.drawable.dot_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // At 1400 ms into a 1500 ms prompt it still shows. After another 200 ms, 1600 in all, the
        // duration has passed and the prompt is INVISIBLE rather than GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.VISIBLE, prompt.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, prompt.getVisibility());

        // A second prompt for another robot type swaps the icon, here to the Dash icon.
        WWEventBus.getInstance().post(new ChromeDialogShow("Connect your Dash", RobotType.DASH, 1500));
        assertEquals(R.drawable.dash_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void privacyOpensTheBrowserOrExplainsThatThereIsNoInternet() {
        WWEventBus.getInstance().post(new PrivacyDialogShow());
        // The privacy event is handled through the main looper, so the test idles before looking
        // for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With a network available, the URL opens in a VIEW intent.
        assertEquals(PrivacyDialogShow.GetPrivacyPolicyURL(), browser.getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows an alert instead. Its title is the no-internet
        // string, its message still contains the URL, and its neutral button reads OK.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WWEventBus.getInstance().post(new PrivacyDialogShow());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet_title), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains(PrivacyDialogShow.GetPrivacyPolicyURL()));
        assertEquals(activity.getString(R.string.dialog_ok),
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
