/*
 * Plays sound resources through one shared instance, each playback on its own thread, and only
 * while audio is enabled in preferences. While paused, requests are buffered once per resource,
 * and resume starts them all and then clears the buffer. Every playback job holds one static lock
 * for the whole length of its sound, so sounds started on separate threads play one after another.
 */
package com.fenvovel.tnt.util;

import android.media.MediaPlayer;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.preference.PreferenceManager;

import java.util.Vector;

public class AudioPlayer {

	final static Object ONE_AUDIO_PLAYER_LOCKER = new Object();

	static AudioPlayer instance = new AudioPlayer();

	public static AudioPlayer getInstance() {
		return instance;
	}

	Vector<Integer> buffer = new Vector<Integer>();

	boolean isPause;

	AudioPlayer() {
	}

	public synchronized void pause() {
		isPause = true;
	}

	public synchronized void resume() {
		for (int i = 0; i < buffer.size(); i++) {
			play(buffer.get(i));
		}
		// These calls run inside the same synchronized method, so no addToQueue call can slip in
		// between starting the buffered sounds and clearing the flag.
		isPause = false;
		buffer.clear();
	}

	public synchronized void addToQueue(int pResourceID) {
		if (PreferenceManager.getInstance().isEnableAudible()) {
			if (isPause) {
				// A resource requested several times while paused is kept once, so it plays once
				// on resume.
				if (!isExist(pResourceID)) {
					buffer.add(new Integer(pResourceID));
				}
			} else {
				play(pResourceID);
			}
		}
	}

	void play(int pResourceID) {
		Thread t = new Thread(new AudioJob(pResourceID));
		t.start();
	}

	boolean isExist(int pResourceID) {
		boolean isExist = false;
		for (int i = 0; i < buffer.size(); i++) {
			if (buffer.get(i).intValue() == pResourceID) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	public Vector<Integer> getBuffer() {
		return buffer;
	}

	class AudioJob implements Runnable {

		int resId;

		public AudioJob(int pResId) {
			resId = pResId;
		}

		public void run() {
			synchronized (ONE_AUDIO_PLAYER_LOCKER) {
				// This object belongs to one job; the completion callback uses it to wake the
				// waiting thread.
				final Object lock = new Object();				
				try {
					final MediaPlayer mediaPlayer = MediaPlayer.create(
							TntApplication.getApp(), resId);
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									synchronized (lock) {
										lock.notify();
									}
								}
							});
					Util.ensureMediaVolume();
					// Holds the shared lock until onCompletion releases the player and notifies;
					// started under lock, so a completion cannot notify before the wait.
					synchronized (lock) {
						mediaPlayer.start();
						lock.wait();
					}					
				} catch (Throwable e) {
					// If creating or starting the player fails, the job ends here and the shared
					// lock is released.
					e.printStackTrace();
					synchronized (lock) {
						lock.notify();
					}
				}
			}
		}
	}// inner class AudioJob end
}
