/*
 * Records microphone PCM into a per-slot file and plays it back. prepareForRecordingInSlot must
 * run first: it fixes the slot, resolves the file path and builds the runnable that startRecording
 * runs on a new thread. The recording thread chooses a working rate, encoding and channel setting
 * through findAudioRecord, which writes them into the public static fields. Playback here and
 * resampling in AudioTransmitter read those statics, so they reflect the last successful probe.
 * Playback loads the whole slot file and streams it through an AudioTrack on an AsyncTask.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements RecordingFrameLayout.IRecorder
{
	public static final String TAG = "AudioRecorder";
	/**
	 * Target rate, in Hz, that AudioTransmitter resamples recordings to before sending them.
	 */
	public static final int ROBOT_SAMPLING_RATE = 13500;
	private AudioRecordingRunnable recordingTask;
	private String outputFile;
	private AudioTrack audioTrack;
	private int slotIndex;

	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;


	/**
	 * These are defaults until findAudioRecord succeeds. bufferSize is overwritten on every probe
	 * attempt, so after a successful search it holds the winning combination's minimum.
	 */
	public static int sampleRate = 44100;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public static int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
	public static int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelInConfig, audioFormat);


	/**
	 * Probe order runs from the highest rate down; within each rate, 16-bit comes before 8-bit and
	 * mono before stereo. The first combination that initializes wins, so 44100 Hz 16-bit mono is
	 * tried first.
	 */
	private static int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000 };
	private static short[] mAudioFormats =
			new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
	private static short[] mChannelConfigs =
			new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };

	public void prepareForRecordingInSlot(int slotIndex)
	{
		this.slotIndex = slotIndex;
		String applicationName = WWConfiguration.getApplicationName();
		this.outputFile =
				SoundFileHelper.getFullPathToAudioFile(applicationName, slotIndex);
		// A fresh runnable per prepare means the stop flag of an earlier session does not carry
		// over.
		this.recordingTask = new AudioRecordingRunnable(outputFile);
	}

	@Override
	public void startRecording()
	{
		// Without a prior prepareForRecordingInSlot, outputFile is null and nothing starts.
		if (outputFile != null)
		{
			Thread recordingThread = new Thread(recordingTask);
			recordingThread.start();
		}
	}

	@Override
	public void stopRecording()
	{
		if (recordingTask != null)
		{
			if (recordingTask.isRecording())
			{
				// stop only sets the flag. The recording thread finishes its current read and
				// write, then releases the recorder and closes the file on its own.
				recordingTask.stop();
			}
		}
	}

	@Override
	public boolean isRecording(){
		// Requires prepareForRecordingInSlot first, since recordingTask starts out null. The
		// runnable reports true until it is stopped.
		return recordingTask.isRecording();
	}

	/**
	 * Stops any recording, deletes the slot's file and builds a fresh runnable for the same path
	 * so the slot can be recorded again. It also releases any playback track.
	 */
	public void resetCurrentRecordingSession(){
		stopRecording();

		String applicationName = WWConfiguration.getApplicationName();
		SoundFileHelper.removeUserRecordForSlot(applicationName, slotIndex);
		recordingTask = new AudioRecordingRunnable(outputFile);
		if (audioTrack != null) {
			audioTrack.release();
		}
		audioTrack = null;
	}

	public void playRecord()
	{
		// The previous track is stopped and released before a new one is built, so only one
		// playback track is held at a time.
		if(audioTrack != null){
			audioTrack.stop();
			audioTrack.release();
		}

		// Uses the rate and encoding of the last probe, with mono output.
		int playBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				audioFormat, playBufferSize, AudioTrack.MODE_STREAM);
		PlayAudioAsyncTask audioAsyncTask = new PlayAudioAsyncTask(audioTrack);
		audioAsyncTask.execute(slotIndex);

	}

	private class PlayAudioAsyncTask extends AsyncTask<Integer,Void,Void>{
		/**
		 * The task keeps its own track reference, so a later playRecord that replaces the outer
		 * field does not change which track this task writes to.
		 */
		AudioTrack audioTrack ;

		public PlayAudioAsyncTask(AudioTrack audioTrack) {
			this.audioTrack = audioTrack;
		}



		@Override
		protected Void doInBackground(Integer... arg) {

			int slotIndex = arg[0];
			String applicationName = WWConfiguration.getApplicationName();
			// A null result, meaning nothing to play, ends the task without touching the track.
			byte[] buffer = SoundFileHelper.getContentForRecordWithIndex(applicationName, slotIndex);
			if(buffer == null){
				return null;
			}

			if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				LoggingHelper.e(TAG,"audio track is not initialised ");
				return null;
			}
			audioTrack.play();
			// write blocks until the whole buffer is queued. stop then lets the queued audio
			// finish playing.
			audioTrack.write(buffer, 0, buffer.length);
			audioTrack.stop();

			return null;
		}


	}



	private class AudioRecordingRunnable implements Runnable
	{
		// Set by stop() on the caller's thread and read by the recording loop.
		private volatile boolean mStop;
		private String outputFilePath;

		public AudioRecordingRunnable(String outputFile)
		{
			this.outputFilePath = outputFile;
		}

		public void stop()
		{
			mStop = true;
		}

		public boolean isRecording()
		{
			return !mStop;
		}

		@Override
		public void run()
		{
			// An empty path marks the task stopped and returns before the microphone is opened.
			if(outputFilePath.isEmpty()){
				mStop = true;
				return;
			}

			// Urgent audio priority helps the read loop keep up with the recorder's buffer.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			LoggingHelper.v(TAG, "Starting recording…");

			AudioRecord audioRecord = findAudioRecord();
			// Sized after findAudioRecord, which sets bufferSize to the chosen combination's
			// minimum.
			byte[] audioBuffer = new byte[bufferSize];

			if (audioRecord == null)
			{
				LoggingHelper.e(TAG, "Recorder is null");
				mStop = true;
				return;
			}

			audioRecord.startRecording();

			BufferedOutputStream out = null;
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(outputFilePath));
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				LoggingHelper.e(TAG, "File not found for recording ", fileNotFoundException);
				// Nothing can be saved, so the microphone is let go at once.
				audioRecord.stop();
				audioRecord.release();
				mStop = true;
				return;
			}

			// Loops until stop() sets mStop. Each pass reads up to one buffer and writes only the
			// bytes actually read.
			while (!mStop)
			{
				// Reads audio data
				int bufferReadResult = audioRecord.read(audioBuffer, 0, audioBuffer.length);
				// Error codes are negative. After an error the recorder and the file are still
				// released and closed below.
				if(bufferReadResult < 0)
				{
					LoggingHelper.e(TAG, "Error reading audio data!");
					break;
				}

				try
				{
					out.write(audioBuffer, 0, bufferReadResult);
				}
				catch (IOException ioException)
				{
					LoggingHelper.e(TAG, "Error saving recording ", ioException);
					break;
				}
			}

			try
			{
				// The recorder goes first, so a file that fails to close still lets it go.
				audioRecord.stop();
				audioRecord.release();
				out.close();
				LoggingHelper.v(TAG, "Recording done…");
				// After a clean finish the stop flag is cleared, so the same runnable can run
				// again and isRecording reads true.
				mStop = false;
			}
			catch (IOException ioException)
			{
				LoggingHelper.e(TAG, "Error when releasing", ioException);
			}
		}
	}

	/**
	 * This method tries to find the first valid AudioRecord object
	 * from a list of possible combinations frequency and codec.
	 * @return AudioRecord valid instance
	 */
	public AudioRecord findAudioRecord()
	{
		for (int rate : mSampleRates)
		{
			for (short format : mAudioFormats)
			{
				for (short configuration : mChannelConfigs)
				{
					try
					{
						LoggingHelper.d(TAG, "Attempting rate " + rate + "Hz, bits: " + format + ", channel: " + configuration);
						// Failure results are negative constants. Only a valid minimum leads to
						// building a recorder.
						bufferSize = AudioRecord.getMinBufferSize(rate, configuration, format);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR)
						{
							AudioRecord recorder = new AudioRecord(AUDIO_SOURCE, rate, configuration, format,
									bufferSize);

							// A recorder that fails to initialize is released before the next
							// combination is tried. The winner's settings are saved to the statics
							// used by playback and resampling.
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
							{
								sampleRate = rate;
								audioFormat = format;
								channelInConfig = configuration;
								return recorder;
							}
							recorder.release();
						}
					}
					catch (Exception e)
					{
						// Exceptions for one combination are logged and the search goes on. If no
						// combination succeeds, the method returns null.
						LoggingHelper.e(TAG, rate + "Exception, keep trying.", e);
					}
				}
			}
		}
		return null;
	}
}
