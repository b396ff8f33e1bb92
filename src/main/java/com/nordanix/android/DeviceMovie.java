package com.nordanix.android;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

/**
 * Movie playback in the VideoView of the game layout. play() runs on the native side's thread and
 * hands over to the handler; start() and onPostDestroy() run on the UI thread.
 */
public class DeviceMovie implements MediaPlayer.OnCompletionListener {
	public static DeviceMovie instance = null;

	// Subtracted from the game view's height while the movie is shown
	public int m_viewHeightOffset = 0;

	private VideoView m_videoView = null;
	private String m_path = null;
	private boolean m_active = false;

	public DeviceMovie() {
		instance = this;
	}

	public void initVideoView() {
		m_videoView = (VideoView) GameLet.instance.findViewById(R.id.movieview);
		m_videoView.setOnCompletionListener(this);
	}

	/**
	 * Returns false when the movie file isn't there.
	 */
	public boolean play(String path) {
		if (!new File(path).exists()) {
			return false;
		}
		m_path = path;
		m_active = true;
		GameLet.instance.switchToMovieView();
		return true;
	}

	public void start() {
		m_videoView.setVisibility(View.VISIBLE);
		m_videoView.setVideoPath(m_path);
		m_videoView.start();
		// leave the whole screen to the movie
		m_viewHeightOffset = GameLet.instance.gameView.getHeight();
		GameLet.instance.gameView.requestLayout();
	}

	public void pause() {
		m_videoView.pause();
	}

	public void resume() {
		m_videoView.start();
	}

	public void destroy() {
		m_videoView.stopPlayback();
		GameLet.instance.endMovieView();
	}

	public void onPostDestroy() {
		m_videoView.setVisibility(View.GONE);
		m_viewHeightOffset = 0;
		m_active = false;
		GameLet.instance.gameView.requestLayout();
		GameLet.instance.gameView.requestFocus();
	}

	public boolean isActive() {
		return m_active;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		destroy();
	}
}
