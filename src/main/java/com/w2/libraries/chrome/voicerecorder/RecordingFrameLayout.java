/*
 * Shows a recording panel that starts the recorder and a filling progress animation as soon as it
 * is attached to a window, and ends the recording either on the stop button or when a main-thread
 * timeout fires after recordingMaxDuration. startRecording and stopRecording share the progress
 * bar and the handler: stopping cancels any pending timeout and shows the bar full. The delegate
 * hears about a stop only from the button or the timeout, while detaching stops the recording
 * silently. The owner places the view with addToParentView and takes it out with
 * removeFromParentView.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

/**
 * This layout shows the recording progress while a sound is recorded.
 * <p>Recording starts when the layout is attached to a window and stops on the stop button or after
 * the maximum duration, which calls {@link RecordingViewDelegate#onRecordingFinished}.</p>
 */
public class RecordingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    public interface RecordingViewDelegate {
        void onRecordingFinished(RecordingFrameLayout view);
    }

    public interface IRecorder {
        void startRecording();
        void stopRecording();
        boolean isRecording();
    }
    private    RecordingViewDelegate delegate;
    private    IRecorder recorder;

    private    ProgressBar recordingProgress;
    private    ViewGroup parentView;

    /**
     * Milliseconds, used both as the animation length and as the timeout delay, so the bar reaches
     * its maximum just as the timeout stops the recording.
     */
    private int recordingMaxDuration = 5000;

    /**
     * Bound to the main looper so the timeout runnable touches views on the UI thread.
     */
    private Handler recordingStopHandler = new Handler(Looper.getMainLooper());

    public RecordingFrameLayout(Context context) {
        super(context);
        initialize();
    }

    public RecordingFrameLayout(Context context, IRecorder recorder, RecordingViewDelegate listener) {
        super(context);
        delegate = listener;
        this.recorder = recorder;
        initialize();
    }

    /**
     * Read only in startRecording, so a new value affects only recordings that start after this
     * call.
     */
    public void setRecordingMaxDuration(int recordingMaxDuration) {
        this.recordingMaxDuration = recordingMaxDuration;
    }

    //region ViewLoadedFromXml

    @Override
    public void addToParentView(ViewGroup parent) {
        // Adding to a parent that is already in a window triggers onAttachedToWindow, which starts
        // recording.
        parentView = parent;
        parentView.addView(this, getExpectedLayoutParams());
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, because parentView is only set there and is cleared below.
        parentView.removeView(this);
        parentView = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRecording();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passes false so a detach, such as removeFromParentView, ends the recording and cancels
        // the timeout without reporting a finished recording.
        stopRecording(false);
        super.onDetachedFromWindow();
    }
    //endregion

    //region Private methods
    private LayoutParams getExpectedLayoutParams() {
        LayoutParams reqLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                 ViewGroup.LayoutParams.MATCH_PARENT);

        reqLayoutParams.gravity = Gravity.CENTER;
        int margin = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        reqLayoutParams.setMargins(margin, margin, margin, margin);

        return reqLayoutParams;
    }

    private OnClickListener stopRecordingOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            stopRecording(true);
        }
    };

    private void initialize() {
        // Inflates into this layout, so the progress bar and stop button looked up next must exist
        // in vr_recording_view.
        inflate(getContext(), R.layout.vr_recording_view, this);
        recordingProgress = (ProgressBar) findViewById(R.id.rounded_progress);

        this.findViewById(R.id.button_stop_recording).setOnClickListener(stopRecordingOnClickListener);
    }

    private void startRecording() {
        // A layout built from the context alone has no recorder and no delegate.
        if (recorder != null)
            recorder.startRecording();

        // Animates from 0 to the bar's maximum over recordingMaxDuration; with the default of 5000
        // the bar is half full after 2500 ms.
        recordingProgress.startAnimation( new ProgressBarAnimation(recordingProgress,
                0, recordingProgress.getMax(), recordingMaxDuration));

        recordingStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecording(true);
            }
        }, recordingMaxDuration);
    }

    private void stopRecording(boolean notifyDelegate) {
        if (recorder != null)
            recorder.stopRecording();

        recordingProgress.clearAnimation();
        recordingProgress.setProgress(recordingProgress.getMax());
        // A null token removes every pending runnable, so after a button stop the timeout cannot
        // fire later and report a second time.
        recordingStopHandler.removeCallbacksAndMessages(null);

        if(notifyDelegate && delegate != null)
            delegate.onRecordingFinished(this);
    }
    //endregion
}
