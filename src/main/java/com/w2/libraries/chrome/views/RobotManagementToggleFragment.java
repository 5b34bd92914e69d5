/*
 * Shows a row of images for the connected robots, each image set from the robot's personality
 * color, or a single plus button when no robot is connected. Tapping any image in the row opens
 * the robot discovery dialog. Connection and personality events rebuild the row through
 * updateToggleView. Each rebuild also moves this fragment's registration from the previously shown
 * robots' internal buses to the current ones. The same event path shows a timed message bubble
 * with a pulsing robot icon, or opens the privacy policy. The row and the bubble both need the
 * root view from onCreateView, which onDestroy unbinds and nulls.
 */
package com.w2.libraries.chrome.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class RobotManagementToggleFragment extends Fragment
{
	private static String LOG_TAG = "RobotManagementToggleFragment";
	
	private RelativeLayout _mRootView;

	/**
	 * Bound to the main looper so the delayed hide in showDialogMessage changes views on the UI
	 * thread. It is created in onCreate, so the fragment must already be attached to an activity
	 * there.
	 */
	private Handler _dialogDelayHandler;
	/**
	 * Robots whose internal buses this fragment is registered on. It starts empty, so the first
	 * updateToggleView has nothing to unsubscribe, and each rebuild replaces it.
	 */
	private  List<Robot> _shownRobots = Collections.emptyList();
	
	//region Fragment Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Built before the bus registrations below, so a dialog event delivered right after
		// registering finds the handler ready.
		_dialogDelayHandler = new Handler(getActivity().getMainLooper());

		WWEventBus.getInstance().register(this);
		try
		{
			((RobotManagerImpl)(RobotManagerFactory.getRobotManager(getActivity())))
					.subscribe(this);
		}
		catch (APIException e)
		{
			// A failure to reach the robot manager is only logged, and creation continues without
			// that subscription.
			LoggingHelper.logException(e);
		}

		super.onCreate(savedInstanceState);
	}
	
	public void onEventMainThread(RobotConnected event)
	{
		// Connection changes and personality updates each rebuild the whole row instead of
		// patching one image.
		updateToggleView();
	}

	public void onEventMainThread(RobotDisconnected event)
	{
		updateToggleView();
	}

	public void onEventMainThread(RobotPersonalityUpdated event)
	{
		updateToggleView();
	}
	
	public void onEventMainThread(ChromeDialogShow event)
	{
		// showDialogMessage reads _mRootView without a null check, so this event must only arrive
		// while the fragment's view exists.
		showDialogMessage( event.getText(), event.getRobotType(), event.getDurationMillis() );
	}

	public void onEventMainThread(PrivacyDialogShow event)
	{
		showPrivacyContent( event );
	}

	@Override
	public void onDestroy() {
		WWEventBus.getInstance().unregister(this);
		try {
			((RobotManagerImpl) (RobotManagerFactory.getRobotManager(getActivity())))
					.unsubscribe(this);
		} catch (APIException e) {
			// As in onCreate, the failure is logged so the rest of the teardown still runs.
			LoggingHelper.logException(e);
		}
		super.onDestroy();
		// The root view is nulled after unbinding, so any late robot event reaching
		// updateToggleView returns early instead of rebuilding detached views. That refresh
		// leaves the shown robots' buses.
		WWUtil.unbindDrawables(_mRootView);
		_mRootView = null;
		updateToggleView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
							 ViewGroup container, 
							 Bundle savedInstanceState) 
	{
		// Inflated with attachToRoot false because the fragment adds the returned view to the
		// container itself; updateToggleView then fills the row.
		_mRootView = (RelativeLayout)inflater.inflate(R.layout.fragment_rm_toggle, container, false);
		updateToggleView();
		return _mRootView;
	}
	
	//endregion
	
	//region Update toggle
	
	private void setSubscriptionState(Robot robot, boolean subscribe)
	{
		// Registration is checked in both directions, so subscribing twice or unsubscribing a
		// robot that was never registered does nothing instead of failing on the bus.
		if(robot == null)
		{
			return;
		}

		EventBus robotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());

		if(subscribe && !robotEventBus.isRegistered(this))
		{
			robotEventBus.register(this);

		}
		else if(!subscribe && robotEventBus.isRegistered(this))
		{
			robotEventBus.unregister(this);
		}
	}
	/**
	 * Updates the toggle view. Returns early if the _mRootView has not been set up.
	 */
	private void updateToggleView()
	{
		// Unsubscribe from the previously shown robots.
		for (Robot robot : _shownRobots)
		{
			setSubscriptionState(robot, false);
		}

		// On this early return _shownRobots is not cleared, so a later call unsubscribes the same
		// robots again, which setSubscriptionState tolerates.
		if (_mRootView == null) 
		{
            return;
        }
		
		LinearLayout toggleView = (LinearLayout) _mRootView.findViewById(R.id.chrome_toggle_button);
		// Replaced before any new subscription, so the next call's unsubscribe loop covers exactly
		// the robots registered below.
		_shownRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
		toggleView.removeAllViews();
		// Keeps images that negative margins push past the row's edge from being cut off.
		toggleView.setClipChildren(false);
		
		RobotImpl shownRobot;
		ImageView toggleImageView;
		LinearLayout.LayoutParams params;
		int toggleButtonSize =
				getResources().getDimensionPixelSize(R.dimen.fragment_toggle_button_size);
		// A null or empty list goes to the plus-button branch.
		if(_shownRobots != null && _shownRobots.size()!= 0)
		{
			for(int i=0; i< _shownRobots.size() ;i++)
			{
				params = new LinearLayout.LayoutParams(toggleButtonSize, toggleButtonSize);
				shownRobot = (RobotImpl) _shownRobots.get(i);
				toggleImageView = createRobotImageViewWithRobot(shownRobot);
				toggleImageView.setOnClickListener(toggleOnClickListener);
				
				if (i > 0)
				{
					// Each robot after the first is pulled left by half a button so the images
					// overlap. For example, with a 48 px button the margin is -24, and three
					// robots span 48 + 24 + 24 = 96 px.
					int robotOffsetMargin = (int) (-toggleButtonSize * 0.5); 
					params.setMargins(robotOffsetMargin, 0, 0, 0);
				}
				else
				{
					params.setMargins(0, 0, 0, 0);
				}
				
				toggleImageView.setLayoutParams(params);
				
				toggleView.addView(toggleImageView);

				// The loop at the top of the next rebuild undoes this subscription.
				setSubscriptionState(_shownRobots.get(i), true);
			}
		}
		else
		{
			// With no robot, the view gets no personality image; Picasso loads the plus drawable
			// into it instead.
			toggleImageView = createRobotImageViewWithRobot(null);
			
			toggleImageView.setOnClickListener(toggleOnClickListener);
			
			WWApplication.getPicasso()
				.load(R.drawable.chrome_overall_button_plus)
				.into(toggleImageView);

			toggleView.addView(toggleImageView, new LinearLayout.LayoutParams(
					toggleButtonSize, toggleButtonSize));
		}
	}
	
	private ImageView createRobotImageViewWithRobot(RobotImpl robot)
	{
		ImageView imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		if(robot != null)
		{
			// Set the image according to the robot's personality color.
			RobotTypeInternal robotType = robot.getRobotTypeInternal();
			Helper.setPersonalityColorToRobotImage(robot.getPersonalityColorIndex().toString(),
					robotType, imageView, true);
		}
		
		return imageView;
	}
	
	private void showPrivacyContent(PrivacyDialogShow privacyEvent)
	{
		// With a connection, the policy URL opens in whichever app handles ACTION_VIEW. Without
		// one, an alert is shown, and the URL is passed into its localized message.
		if (WWUtil.checkInternetConnection(getContext()))
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(PrivacyDialogShow.GetPrivacyPolicyURL())));
		}
		else
		{
			String title = getResources().getString(R.string.no_internet_title);
			// Every resource string goes through LocaManager.formatSng before it is shown.
			title = LocaManager.getInstance().formatSng(title);
			String message = getResources().getString(R.string.no_internet_msg);
			message = LocaManager.getInstance().formatSng(message, PrivacyDialogShow.GetPrivacyPolicyURL());
			String okButton = getResources().getString(R.string.dialog_ok);
			okButton = LocaManager.getInstance().formatSng(okButton);

			try
			{
				// Any exception while building or showing the alert is logged, so it does not
				// escape into event delivery.
				if(getActivity() != null)
				{
					new AlertDialog.Builder(getActivity()).setTitle(title)
							.setMessage(message).setNeutralButton(okButton, null)
							.show();
				}
			}
			catch(Exception ex)
			{
				LoggingHelper.logException(ex);
			}
		}
	}

	private View.OnClickListener toggleOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
            // Every image in the row, robot or plus, opens the same discovery dialog.
            RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
		}
	};
	
	private void showDialogMessage(String message, RobotType robotType, long displayTime)
	{
		TextView tv = (TextView) _mRootView.findViewById(R.id.chrome_dialog_text);
		tv.setText(LocaManager.getInstance().formatSng(message));
		ImageView iv = (ImageView) _mRootView.findViewById(R.id.chrome_dialog_robot);
		// DOT shows the dot icon; every other robot type falls through to the dash icon.
		switch (robotType) {
		case DOT:
			iv.setImageResource(R.drawable.dot_icon);
			break;
		default:
			iv.setImageResource(R.drawable.dash_icon);
		}

		// Scales the icon from 25% to full size around its centre over 500 ms, then reverses,
		// repeating without end.
		ScaleAnimation sa = new ScaleAnimation(0.25f, 1.0f, 0.25f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(500);
		sa.setRepeatCount(Animation.INFINITE);
		 sa.setRepeatMode(Animation.REVERSE);
		iv.startAnimation(sa);

		final FrameLayout dialog = (FrameLayout) _mRootView
				.findViewById(R.id.chrome_dialog);
		// Dropping the pending hide restarts the timer with each message. For example, a 3000 ms
		// message followed 1000 ms later by a 4000 ms one hides at 5000 ms, not at 3000.
		_dialogDelayHandler.removeCallbacksAndMessages(null);
		dialog.setVisibility(FrameLayout.VISIBLE);
		_dialogDelayHandler.postDelayed(new Runnable() {
			public void run() {
				// INVISIBLE keeps the bubble's layout space while hiding it.
				dialog.setVisibility(FrameLayout.INVISIBLE);
			}
		}, displayTime);
	}
	
	//endregion
	
	
}
