package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.find;
import static com.renvitix.pathandroid.AppTestSupport.idleFor;
import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.voicerecorder.AudioRecorder;
import com.w2.libraries.chrome.voicerecorder.CounterLinearLayout;
import com.w2.libraries.chrome.voicerecorder.DialogFragmentRecordSound;
import com.w2.libraries.chrome.voicerecorder.RecordingFrameLayout;
import com.w2.libraries.chrome.voicerecorder.SlotSelectionLinearLayout;
import com.w2.libraries.chrome.voicerecorder.TransmittingFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

import standin.StandInRobot;

/**
 * The voice recorder dialog on MainActivity, recording from a tone the test makes, as the host's
 * microphone would give it, and sending the clip to a stand-in robot.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    /** The dialog waits this long after a recording before playing and sending it. */
    private static final int CLIP_CLOSE_DELAY_MILLIS = 300;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    /**
     * Waits in real time, leaving the looper's clock where it is.
     */
    private static void realPause(long millis) {
        LockSupport.parkNanos(millis * 1000000);
    }

    private static short tone(int sample) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
    }

    @Before
    public void startApp() {
        // Animation frames follow the looper's clock, so the recording's progress animation does
        // not run its 5 s at once.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = tone(sample++);
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // A microphone gives its samples in real time.
                realPause(size / 2 * 1000L / 44100);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
        controller = AppTestSupport.startApp();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        ShadowChoreographer.setPaused(false);
        ShadowAudioTrack.removeAudioDataListener(player);
        controller.pause().stop().destroy();
    }

    private DialogFragmentRecordSound showDialogAndChooseSlot2() {
        DialogFragmentRecordSound dialog = new DialogFragmentRecordSound();
        dialog.show(activity.getSupportFragmentManager(), DialogFragmentRecordSound.TAG);
        idleUntil(() -> dialog.getView() != null && dialog.getView().isAttachedToWindow());
        find(dialog.getView(), SlotSelectionLinearLayout.class).findViewWithTag("2").performClick();
        return dialog;
    }

    private static int image(View counter, int id) {
        return shadowOf(((ImageView) counter.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private byte[] clip() {
        return SoundFileHelper.getContentForRecordWithIndex(WWConfiguration.getApplicationName(), 2);
    }

    /**
     * Lets the countdown run out, then records for a while of real time.
     */
    private void countDownAndRecord(DialogFragmentRecordSound dialog) {
        CounterLinearLayout counter = find(dialog.getView(), CounterLinearLayout.class);
        MediaPlayer tick = ReflectionHelpers.getField(counter, "mediaPlayer");
        assertEquals(R.drawable.vr_counter_3_active, image(counter, R.id.counter_3));
        idleFor(1000);
        assertEquals(R.drawable.vr_counter_2_active, image(counter, R.id.counter_2));
        idleFor(1000);
        assertEquals(R.drawable.vr_counter_1_active, image(counter, R.id.counter_1));
        assertNull(find(dialog.getView(), RecordingFrameLayout.class));
        idleFor(1000);
        assertNotNull(find(dialog.getView(), RecordingFrameLayout.class));
        // The counter, gone from the dialog, has let its player go.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tick).getState());
        realPause(300);
    }

    @Test
    public void recordsTheToneIntoSlot2AndPlaysItBack() throws Exception {
        DialogFragmentRecordSound dialog = showDialogAndChooseSlot2();
        countDownAndRecord(dialog);
        find(dialog.getView(), RecordingFrameLayout.class).findViewById(R.id.button_stop_recording).performClick();
        assertNotNull(find(dialog.getView(), TransmittingFrameLayout.class));
        realPause(200);
        idleFor(CLIP_CLOSE_DELAY_MILLIS);

        byte[] clip = clip();
        assertTrue(clip.length > 1000);
        ByteBuffer samples = ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < clip.length / 2; i++) {
            assertEquals(tone(i), samples.getShort());
        }
        idleUntil(() -> {
            synchronized (played) {
                return played.size() == clip.length;
            }
        });
        assertArrayEquals(clip, played.toByteArray());
        // No robot is connected: the transfer fails at once and the slots come back.
        idleUntil(() -> find(dialog.getView(), SlotSelectionLinearLayout.class) != null);

        AudioRecorder recorder = new AudioRecorder();
        recorder.prepareForRecordingInSlot(2);
        recorder.resetCurrentRecordingSession();
        assertNull(clip());
    }

    @Test
    public void theClipReachesTheRobotResampled() throws Exception {
        StandInRobot dash = new StandInRobot("00:00:00:00:0A:01", RobotTypeInternal.DASH, 5);
        AppTestSupport.connect(activity, dash);
        DialogFragmentRecordSound dialog = showDialogAndChooseSlot2();
        countDownAndRecord(dialog);
        // The maximum duration ends this recording.
        idleFor(5000);
        assertNotNull(find(dialog.getView(), TransmittingFrameLayout.class));
        realPause(200);
        idleFor(CLIP_CLOSE_DELAY_MILLIS);

        idleUntil(() -> find(dialog.getView(), SlotSelectionLinearLayout.class) != null);
        int clipSamples = clip().length / 2;
        assertEquals((int) ((long) clipSamples * 13500 / 44100), dash.file("SLOT2").length / 2);
        assertEquals(Character.valueOf('v'), dash.destination("SLOT2"));
    }

    @Test
    public void resamplingScalesTheSampleCountAndInterpolates() {
        byte[] four = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) 100).putShort((short) 200).putShort((short) -300).array();
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) 200).array(), RobotControl.soundProcess(four, 2, 1));
        byte[] up = RobotControl.soundProcess(four, 1, 2);
        assertEquals(16, up.length);
        assertEquals(50, ByteBuffer.wrap(up).order(ByteOrder.LITTLE_ENDIAN).getShort(2));
        assertEquals(4410 * 2 * 13500 / 44100, RobotControl.soundProcess(new byte[4410 * 2], 44100, 13500).length);
    }

    @Test
    public void disabledSlotsIgnoreTapsAndAStoppedRecordingEndsOnce() {
        int[] calls = new int[2];
        SlotSelectionLinearLayout slots = new SlotSelectionLinearLayout(activity, (layout, slot, view) -> calls[0] = slot);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        slots.addToParentView(frame);
        slots.setEnabled(false);
        slots.findViewWithTag("3").performClick();
        assertEquals(0, calls[0]);
        slots.setEnabled(true);
        slots.findViewWithTag("3").performClick();
        assertEquals(3, calls[0]);
        slots.removeFromParentView();

        RecordingFrameLayout recording = new RecordingFrameLayout(activity, new RecordingFrameLayout.IRecorder() {
            private boolean recording;

            public void startRecording() {
                recording = true;
            }

            public void stopRecording() {
                recording = false;
            }

            public boolean isRecording() {
                return recording;
            }
        }, view -> calls[1]++);
        recording.addToParentView(frame);
        recording.findViewById(R.id.button_stop_recording).performClick();
        idleFor(6000);
        assertEquals(1, calls[1]);
        recording.removeFromParentView();

        // Built from a context alone, it has no recorder to start and no delegate to tell.
        RecordingFrameLayout bare = new RecordingFrameLayout(activity);
        bare.addToParentView(frame);
        bare.findViewById(R.id.button_stop_recording).performClick();
    }

    @Test
    public void aClipThatCannotBeSavedEndsTheRecording() {
        AudioRecorder recorder = new AudioRecorder();
        recorder.prepareForRecordingInSlot(3);
        // A folder stands where the clip would go.
        new File(SoundFileHelper.getFullPathToAudioFile(WWConfiguration.getApplicationName(), 3)).mkdirs();
        recorder.startRecording();
        idleUntil(() -> !recorder.isRecording());
    }
}
