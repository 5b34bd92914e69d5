/*
 * Shows a progress bar for an ongoing transfer, inflated once at construction. The owner places it
 * into a parent with a fixed width and centered gravity, and each setNewProgress call animates the
 * bar from its current value to the new one. removeFromParentView can safely be called whether or
 * not the view was added.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

/**
 * This layout should be used to show transmission progress of something that was recorded.
 */
public class TransmittingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    private ProgressBar transferringProgressBar;

    private Robot targetRobot;

    private ViewGroup parentView;

    public TransmittingFrameLayout(Context context) {
        super(context);
        initialize();
    }

    //region ViewLoadedFromXml

    @Override
    public void addToParentView(ViewGroup parent) {
        parentView = parent;

        // Width comes from a dimension resource and height fills the parent; only left and right
        // get the 10 dp margin.
        LayoutParams params = new LayoutParams(getResources()
                                                       .getDimensionPixelSize(R.dimen.record_sound_transferring_width), ViewGroup.LayoutParams.MATCH_PARENT);

        params.gravity = Gravity.CENTER;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                          getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);

        parentView.addView(this, params);
    }

    @Override
    public void removeFromParentView() {
        // The null check lets removal run before any add or more than once without effect.
        if(parentView != null) {
            parentView.removeView(this);
            parentView = null;
        }
    }
    //endregion

    public void setNewProgress(int progress) {
        // Each call animates over 30 ms, starting from whatever getProgress reports at the time of
        // the call.
        transferringProgressBar.startAnimation( new ProgressBarAnimation(transferringProgressBar, transferringProgressBar
                .getProgress(), progress, 30));
    }

    //region Private methods
    private void initialize() {
        inflate(getContext(), R.layout.vr_transferring_view, this);

        transferringProgressBar = (ProgressBar) findViewById(R.id.progressbar_transferring);
    }
    //endregion
}
