package com.w2.libraries.chrome.voicerecorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.LabeledImageView;

import java.util.List;

/**
 * Voice recorder: the slots, then for the chosen slot the countdown, the recording, and the
 * transmission of the clip to the connected robot, after which the slots show again.
 */
public class DialogFragmentRecordSound extends DialogFragment {

    /**
     * A view of the recorder's steps, shown in the dialog's frame.
     */
    public interface ViewLoadedFromXml {
        void addToParentView(ViewGroup parent);

        void removeFromParentView();
    }

    public static final String TAG = "DialogFragmentRecordSound";
    /**
     * The recording thread closes the clip's file after the stop; playback and transmission wait
     * this long for it.
     */
    static final int CLIP_CLOSE_DELAY_MILLIS = 300;

    private final AudioRecorder recorder = new AudioRecorder();
    private final AudioTransmitter transmitter = new AudioTransmitter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout frame;
    private ViewLoadedFromXml shownView;
    private TransmittingFrameLayout transmittingView;
    private int slotNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(getActivity());
        show(new SlotSelectionLinearLayout(getActivity(), steps));
        return frame;
    }

    private void show(ViewLoadedFromXml view) {
        if (shownView != null) {
            shownView.removeFromParentView();
        }
        shownView = view;
        view.addToParentView(frame);
    }

    /**
     * Takes the dialog from each step to the next; the views' delegate interfaces are implemented
     * here rather than by the dialog, whose nested interface those views implement.
     */
    private final Steps steps = new Steps();

    private class Steps implements SlotSelectionLinearLayout.SlotSelectionDelegate,
            CounterLinearLayout.CounterViewDelegate,
            RecordingFrameLayout.RecordingViewDelegate,
            AudioTransmitter.FileUploadCallback {

        @Override
        public void onSlotSelected(SlotSelectionLinearLayout linearLayout, int slotNumber, LabeledImageView imageView) {
            DialogFragmentRecordSound.this.slotNumber = slotNumber;
            recorder.prepareForRecordingInSlot(slotNumber);
            show(new CounterLinearLayout(getActivity(), steps));
        }

        @Override
        public void onAnimationFinished(CounterLinearLayout counterLayout) {
            show(new RecordingFrameLayout(getActivity(), recorder, steps));
        }

        @Override
        public void onRecordingFinished(RecordingFrameLayout view) {
            transmittingView = new TransmittingFrameLayout(getActivity());
            show(transmittingView);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recorder.playRecord();
                    List<Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
                    byte[] clip = SoundFileHelper.getContentForRecordWithIndex(
                            WWConfiguration.getApplicationName(), slotNumber);
                    transmitter.startTransferAudioFile(robots.isEmpty() ? null : robots.get(0), clip,
                            "SLOT" + slotNumber, steps);
                }
            }, CLIP_CLOSE_DELAY_MILLIS);
        }

        @Override
        public void OnProgressUpdated(int percentCompleted) {
            transmittingView.setNewProgress(percentCompleted);
        }

        @Override
        public void OnFinished(boolean done) {
            show(new SlotSelectionLinearLayout(getActivity(), steps));
        }
    }
}
