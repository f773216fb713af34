/*
 * Plays a Sound through one static MediaPlayer and treats each call as a toggle. If the player is
 * playing, it is stopped and released, UIBackgroundMusic is told that other audio stopped, and the
 * new sound is not started. Otherwise the source is loaded from assets or from local storage,
 * prepared synchronously and started; background music is notified and an analytics page view is
 * logged. When a non-looping sound completes, background music is notified again.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

import java.io.IOException;

public class UISound {

	public static String TAG = "com.allalin.androidreader.UIBase.UISound";
	/**
	 * Shared by every call, so at most one sound plays at a time.
	 */
	public static MediaPlayer audiostream;

	public static void createAudio(TwixlReaderAndroidActivity activity, final Sound s) {
		TMLog.ed(UISound.class, "createAudio");
		boolean audioIsPlaying = false;

		if(audiostream != null && audiostream.isPlaying()){
			audioIsPlaying = true;
			audiostream.stop();
			audiostream.reset();
			audiostream.release();
			audiostream = null;
		}

		if(audiostream == null){
			audiostream = new MediaPlayer();
		} else {
			// An idle player left from an earlier call is reset so that a new data source can be
			// set.
			audiostream.reset();
		}

		try {
			// If audio was playing, a tap stops it
			if(audioIsPlaying) {
				UIBackgroundMusic.otherAudioStopped();
				return;
			} else {
				// Else we should start it
				loadSoundFromStorage(activity,s);
				
				// Apply the loop setting of the sound once it is prepared
				audiostream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.setLooping(s.isLoop());
					}
				});
				
				audiostream.prepare();
				audiostream.start();
				UIBackgroundMusic.otherAudioStarted();
				
				trackAnalytics(s);
				
					// Add an eventlistener to see if the audio is completed
				audiostream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A looping sound never completes; otherwise let the background music know this audio stopped
						if(mp.isLooping() == false){
							UIBackgroundMusic.otherAudioStopped();
						}
					}
				});
			}
		} catch(Exception e){
			TMLog.e(UISound.class, "Error in creating audio stream", e);
		}
	}

	private static void trackAnalytics(Sound s) {
		TMLog.ed(UISound.class, "trackAnalytics");
		
		String analyticsName = s.getAnalyticsName();
		String soundId = Integer.toString(s.getId());
		// An empty analytics name falls back to the id; for example, id 7 with no name sends the
		// labels "sound" and "7".
		String[] labels = {"sound", analyticsName.equals("") ? soundId : analyticsName};
		Analytics.trackPageView(false, labels);
	}

	private static void loadSoundFromStorage(TwixlReaderAndroidActivity activity, Sound s) throws IOException {
		TMLog.ed(UISound.class, "loadSoundFromStorage");
		if(ReaderApplication.appType == Publication.Type.magazine){
			AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + s.getUrl());
			// The offset and length pick the asset out of the file that the descriptor opens.
			audiostream.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else {
			audiostream.setDataSource(FileLocator.getPathForUrl(s.getUrl()).toString());
		}
	}
}
