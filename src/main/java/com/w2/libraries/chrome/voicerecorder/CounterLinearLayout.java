/*
 * Plays a three-step countdown overlay: once attached to a window, it lights each of three counter
 * images in turn for one tick with a tone, then tells its delegate it has finished. Construction
 * inflates the layout and prepares a MediaPlayer from a bundled asset. addToParentView centers the
 * view in a parent, which leads to attachment and starts the countdown. Ticks are posted to a
 * main-looper Handler. Detaching cancels pending ticks and releases the player, and a later attach
 * creates a new one.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

import java.io.IOException;

public class CounterLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    /**
     * Milliseconds each counter stays active. Ticks start at 0, 1000 and 2000 ms, and the delegate
     * is notified at about 3000 ms.
     */
    public static final int ANIMATION_TICK_DOWN_DELAY = 1000;
    private static final String _COUNTDOWN_SOUND_FILE_NAME = "media/FX_6_D_CountDown_Tone1.mp3";

    /**
     * Parallel to idsCounterReplaceResourceId: index i pairs a counter view with its active
     * drawable, in display order 3, 2, 1, so both arrays must keep the same length and order.
     */
    private static final int[] idsCounterViews = {R.id.counter_3, R.id.counter_2, R.id.counter_1};
    private static final int[] idsCounterReplaceResourceId = {R.drawable.vr_counter_3_active, R.drawable.vr_counter_2_active, R.drawable.vr_counter_1_active};
    private ViewGroup parentView;

    public interface CounterViewDelegate {
        void onAnimationFinished(CounterLinearLayout counterLayout);
    }

    private CounterViewDelegate delegate;
    private Handler animationHandler;
    private MediaPlayer mediaPlayer;


    public CounterLinearLayout(Context context) {
        super(context);
        this.animationHandler = new Handler(Looper.getMainLooper());
        this.mediaPlayer = new MediaPlayer();
        initialize();
    }

    public CounterLinearLayout(Context context, CounterViewDelegate delegate) {
        super(context);
        this.animationHandler = new Handler(Looper.getMainLooper());
        this.mediaPlayer = new MediaPlayer();
        this.delegate = delegate;
        initialize();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        this.parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, since parentView is null before that call and again after
        // this one.
        this.parentView.removeView(this);
        this.parentView = null;
    }

    private void initialize() {
        inflate(getContext(), R.layout.vr_counter_view, this);
        initializeMediaPlayer();
    }

    private void initializeMediaPlayer () {
        try {
            AssetFileDescriptor assetFileDescriptor = this.getContext().getAssets().openFd(_COUNTDOWN_SOUND_FILE_NAME);
            this.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // The descriptor can be closed once setDataSource has taken it. prepare() is
            // synchronous, so each later start() plays at once. If an IOException occurs, it is
            // only logged and the player stays unprepared.
            assetFileDescriptor.close();
            this.mediaPlayer.prepare();
        } catch (IOException e)  {
            LoggingHelper.logException(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach released the player, so a view attached again needs a new one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            initializeMediaPlayer();
        }
        startAnimationForViewNumber(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are removed so none runs after detach, and the player is let go. A
        // counter stopped mid-tick keeps its active image.
        stopAnimation();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDetachedFromWindow();
    }

    /**
     * Shows the active image of each counter view in turn with the tick sound,
     * restoring the previous image after the tick delay, and notifies the
     * delegate once all counter views have been shown.
     */
    private void startAnimationForViewNumber(final int viewNumber) {
        // If a tick fires after the view has left its parent, the remaining ticks are cancelled
        // and the delegate is never notified.
        if (getParent() == null) {
            stopAnimation();
            return;
        }

        if (viewNumber < idsCounterViews.length) {
            final ImageView viewToAnimate = (ImageView)findViewById(idsCounterViews[viewNumber]);
            final Drawable currentDrawable = viewToAnimate.getDrawable();
            viewToAnimate.setImageDrawable(getResources().getDrawable(idsCounterReplaceResourceId[viewNumber]));
            // One player is reused for every tick, so the same tone is started again on each
            // counter.
            mediaPlayer.start();
            animationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The next tick runs before this image is restored. With viewNumber 2, the
                    // call reaches the else branch and notifies the delegate, then counter 1 gets
                    // its old drawable back.
                    startAnimationForViewNumber(viewNumber + 1);
                    viewToAnimate.setImageDrawable(currentDrawable);
                }
            }, ANIMATION_TICK_DOWN_DELAY);
        } else {
            if (this.delegate != null) {
                delegate.onAnimationFinished(this);
            }
        }
    }

    private void stopAnimation() {
        // A null token removes every pending callback on this handler, which here means all
        // scheduled ticks.
        animationHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < idsCounterViews.length; i++) {
            findViewById(idsCounterViews[i]).clearAnimation();
        }
    }
}
