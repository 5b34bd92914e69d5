/*
 * Resamples recorded audio to the robot's rate and sends it to one robot as an audio file,
 * reporting progress and the result through a FileUploadCallback. startTransferAudioFile registers
 * this object on the robot's internal bus, then resamples on an AsyncTask. The result comes back
 * on the main thread and is sent with sendFile. Progress, completion and failure events then
 * arrive on that bus; completion and failure unregister and call OnFinished. A single callback
 * field is shared, so starting a second transfer replaces the first one's callback.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.os.AsyncTask;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioTransmitter
{
	private static final String TAG = "AudioTransmitterConsole";

	/**
	 * OnFinished(true) comes only from FileTransferComplete; every other ending reports false.
	 */
	public interface FileUploadCallback
	{
		void OnProgressUpdated(int percentCompleted);
		void OnFinished(boolean done);
	}

	private FileUploadCallback fileUploadCallback;

	private static class ResampleAudioDataAsyncTask extends AsyncTask<byte[], Void, byte[]>
	{
		public interface ResampleTaskCallback
		{
			void onAudioResampled(byte[] audio);
		}

		public ResampleTaskCallback callback;

		@Override
		protected byte[] doInBackground(byte[]... params)
		{
			byte[] audioData = params[0];
            byte[] resampledAudio = null;
            try
            {
				// Converts from the rate the recorder last probed to ROBOT_SAMPLING_RATE. For
				// example, a 44100 Hz recording becomes 13500 Hz, about 0.31 times as many
				// samples.
				resampledAudio =
						RobotControl
								.soundProcess(audioData, AudioRecorder.sampleRate, AudioRecorder.ROBOT_SAMPLING_RATE);
			} catch (UnsatisfiedLinkError e)
			{
				// A missing native library is logged and leaves the result null, which
				// onAudioResampled treats as failure.
				LoggingHelper.logException(e);
			}
			return resampledAudio;
		}

		@Override
		protected void onPostExecute(byte[] result)
		{
			if (callback != null)
			{
				callback.onAudioResampled(result);
			}
		}
	}

	public void startTransferAudioFile(Robot robot, byte[] audioData, String fileName,
			FileUploadCallback fileUploadCallback)
	{
		// With no robot, the callback gets OnFinished(false) at once and is not stored.
		if (robot == null)
		{
			if (fileUploadCallback != null)
			{
				fileUploadCallback.OnFinished(false);
			}
			return;
		}
		
		this.fileUploadCallback = fileUploadCallback;
		ResampleAudioDataAsyncTask audioDataAsyncTask = new ResampleAudioDataAsyncTask();
		audioDataAsyncTask.callback = new ResampleAudioDataAsyncTask.ResampleTaskCallback()
		{
			@Override
			public void onAudioResampled(byte[] audio)
			{
				// Null audio first leaves the robot's bus, undoing the registration made before
				// the task ran, and then reports failure.
				if (audio == null)
				{
					EventBus eventBus =
							EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
					if (eventBus.isRegistered(AudioTransmitter.this))
					{
						eventBus.unregister(AudioTransmitter.this);
					}
                    if(AudioTransmitter.this.fileUploadCallback != null) {
                        AudioTransmitter.this.fileUploadCallback.OnFinished(false);
                    }
					return;
				}

				try
				{
					((RobotImpl) robot).sendFile(audio, fileName,
							TransferFileType.FILE_TYPE_AUDIO.getTransferDestination());
				}
				catch (IOException e)
				{
					// Ends as a failed resampling does: off the robot's bus, with OnFinished(false).
					onAudioResampled(null);
				}
			}
		};
		// Registering before resampling starts means this object is already listening when
		// sendFile begins producing transfer events.
		EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
		if (!eventBus.isRegistered(AudioTransmitter.this))
		{
			eventBus.register(AudioTransmitter.this);
		}
		audioDataAsyncTask.execute(audioData);

	}

	public void onEventMainThread(FileTransferProgress event)
	{
		LoggingHelper.v(TAG, "Audio upload: %d%%", event.getPercentComplete());
		if (fileUploadCallback != null)
		{
			fileUploadCallback.OnProgressUpdated(event.getPercentComplete());
		}
	}

	public void onEventMainThread(FileTransferComplete event)
	{
		EventBus eventBus =
				EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId());
		eventBus.unregister(this);

		long durationInSeconds =
				TimeUnit.SECONDS.convert(event.getTransferTimeMillis(), TimeUnit.MILLISECONDS);
		LoggingHelper.v(TAG, "Audio upload complete: %d", durationInSeconds);
		if (fileUploadCallback != null)
		{
			fileUploadCallback.OnFinished(true);
		}
	}

	public void onEventMainThread(FileTransferFailed event)
	{
		EventBus eventBus =
				EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId());
		// The robot named in the event picks the bus to leave, just as on completion.
		eventBus.unregister(this);
		if (fileUploadCallback != null)
		{
			fileUploadCallback.OnFinished(false);
		}
		LoggingHelper.e(TAG, "Audio upload failed: %s", event.getMessage());
	}
}
