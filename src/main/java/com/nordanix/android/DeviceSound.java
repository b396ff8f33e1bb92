/*
 * Wraps one streamed PCM output track and the device vibrator. The constructor records the object
 * in the static instance and takes the vibrator from GameLet.instance, so GameLet must exist
 * first. initAudioPlayback builds the track once and attaches a listener that asks native code for
 * more audio each notification period. writeAudioData pushes PCM bytes into that track, and pause,
 * resume and stop act only while a track exists.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;

/**
 * Sound playback and vibration control
 */
public class DeviceSound {
	/**
	 * Points at the most recently constructed object.
	 */
	public static DeviceSound instance = null;

	private DeviceTrack m_audioTrack = null;

	public Vibrator vibrator = null;

	public static final int NOTIFICATION_PERIOD = 2048;

	/**
	 * Running total of the counts returned by write. stop does not reset it.
	 */
	private int bytesWritten = 0;
	
	public static final int SOUND_EVENT_PAUSE = 1;
	public static final int SOUND_EVENT_RESUME = 2;
	public static final int SOUND_EVENT_DESTROY = 3;

	/**
	 * Shared buffer, created by the first getAudioDataArray call or adopted from the first
	 * writeAudioData call.
	 */
	public byte[] m_audioData = null;

	public DeviceSound() {
		instance = this;

		if (vibrator == null) {
			vibrator = (Vibrator) GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	/**
	 * The first call fixes the length and later sizes are ignored. For example, a call with 4096
	 * and then a call with 8192 both return the 4096-byte array.
	 */
	public byte[] getAudioDataArray(int size) {
		if (m_audioData == null) {
			m_audioData = new byte[size];
		}
		return m_audioData;
	}

	/**
	 * A true start vibrates for duration milliseconds, and false cancels any vibration in
	 * progress.
	 */
	public void vibrationEvent(boolean start, int duration) {
		if (start) {
			vibrator.vibrate(duration);
		} else {
			vibrator.cancel();
		}
	}

	public int getPos() {
		return 0;
	}

	/**
	 * Only the first call builds a track; later formats are ignored until stop() clears it. Any
	 * channel count but 2 means mono, and any bitsPerSample but 16 means 8-bit.
	 */
	public void initAudioPlayback(int bitsPerSample, int channels, int sampleRateInHz) {
		if (m_audioTrack == null) {
			int channelConfig;
			if (channels == 2) {
				channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			} else {
				channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			}

			int audioFormat;
			if (bitsPerSample == 16) {
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			} else {
				audioFormat = AudioFormat.ENCODING_PCM_8BIT;
			}

			final int durationInSeconds = 1;
			int streamType = AudioManager.STREAM_MUSIC;
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			// Doubles the platform minimum, since the one-second factor leaves it unchanged. For
			// example, a minimum of 3528 gives 7056 bytes.
			final int bufferSize = minBufferSize * durationInSeconds * 2;
			
			final int mode = AudioTrack.MODE_STREAM;

			m_audioTrack = new DeviceTrack(
					streamType,
					sampleRateInHz,
					channelConfig,
					audioFormat,
					bufferSize,
					mode
					);
			m_audioTrack.setPlaybackPositionUpdateListener(
					new AudioTrack.OnPlaybackPositionUpdateListener() {
						
						@Override
						public void onPeriodicNotification(final AudioTrack track) {
							// Skips the request while native code is not ready, so callbacks that
							// arrive then do not call into it.
							if (!GameLet.instance.nativeNotReady()) {
								GluJNI.requestAudioData();
							}
						}
						
						@Override
						public void onMarkerReached(final AudioTrack track) {
						}
						
					}
					);
			m_audioTrack.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
		}

	}

	public void writeAudioData(byte audioData[], int sizeInBytes) {
		// A caller's array that arrives before any buffer exists becomes the shared buffer,
		// whatever its length.
		if (m_audioData == null) {
			m_audioData = audioData;
		}

		// Data written before initAudioPlayback, or after stop, is dropped and not counted.
		if (m_audioTrack != null) {
			final int writtenBytes = m_audioTrack.write(audioData, 0, sizeInBytes);
			bytesWritten += writtenBytes;
		}
	}


	public void stop() {
		if (m_audioTrack != null) {
			m_audioTrack.stop();
			// Clearing the field lets the next initAudioPlayback build a fresh track with new
			// format settings.
			m_audioTrack = null;
		}		
	}


	public void pause() {
		if (m_audioTrack != null) {
			m_audioTrack.pause();
		}
	}


	public void resume() {
		if (m_audioTrack != null) {
			m_audioTrack.play();
		}
	}

}
