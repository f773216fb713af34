/*
 * Plays background music for the article on screen, taken from a playlist folder that the article
 * names. setup stores the context, scans the articles for any playlist, then hands the current
 * article to pageChanged. pageChanged starts a new playlist only when the name changes: it lists
 * the folder, sorts the entries and plays from the first, and the completion listener moves on
 * from there. For the magazine app type the songs come from APK assets under "magazine/";
 * otherwise they are files found through FileLocator. All state is static and shared: one lazily
 * created MediaPlayer, the playlist, the song index and a button state, which setMediaButton
 * mirrors on the topbar.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.topbar.UITopbar;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class UIBackgroundMusic {
	private static final String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH = "MediaResources/BackgroundMusic/";
	private static final String NO_PLAYLIST = "NO_PLAYLIST";
	private static MediaPlayer mediaPlayer;
	/**
	 * Starts empty and becomes NO_PLAYLIST after unknownPlaylist, so the first article that names
	 * a playlist, or the first one after a stop, always differs from it and restarts that playlist
	 * at song 0.
	 */
	private static String currentPlaylistName = "";
	private static String[] currentPlaylistAssets;
	/**
	 * The completion listener checks currentPlaylistAssets first, so while it is non-null the
	 * asset path handles the next song.
	 */
	private static File[] currentPlaylist;
	private static int currentSongIndex;
	private static Context currentContext;
	/**
	 * Names the action the topbar button offers: PAUSE while music plays, PLAY while it is paused,
	 * STOPPED when no icon is shown.
	 */
	private enum BUTTON_STATE {PAUSE,STOPPED,PLAY};
	private static BUTTON_STATE currentButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Saved in onActivityPause so that onActivityResume restarts only music that was playing at
	 * that moment.
	 */
	private static BUTTON_STATE resumeButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Saved in otherAudioStarted so that otherAudioStopped resumes only music that was playing
	 * before the other audio began.
	 */
	private static BUTTON_STATE otherMediaButtonState = BUTTON_STATE.STOPPED;
	
	/**
	 * Set true as soon as one article names a non-empty playlist; set false only when there is no
	 * article list.
	 */
	public static boolean hasBackgroundMusic = false;
	
	/**
	 * The context is stored before pageChanged because playSong passes it to setDataSource; the
	 * last call shows the current state again on the topbar.
	 */
	public static void setup(final Context context, int currentArticle){
		TMLog.ed(UIBackgroundMusic.class, "setup");
		currentContext = context;
		checkForBackgroundMusic();
		pageChanged(currentArticle);
		setMediaButton(currentButtonState);
	}
	
	private static void checkForBackgroundMusic() {
		TMLog.ed(UIBackgroundMusic.class, "checkForBackgroundMusic");
		if(TwixlReaderAndroidActivity.articles == null){
			hasBackgroundMusic = false;
			return;
		}
		for(Article article: TwixlReaderAndroidActivity.articles){
			String playlistName = article.getBackgroundMusicPlaylist();
			if(playlistName!= null && playlistName.isEmpty() == false){
				hasBackgroundMusic = true;
				return;
			}
		}
	}

	public static void onActivityPause(){
		TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
		// The state is saved before pausing because pauseMusic switches it to PLAY.
		resumeButtonState = currentButtonState;
		pauseMusic();
	};
	
	/**
	 * Closing the reader ends its music, so the next publication neither resumes nor keeps it.
	 */
	public static void onActivityDestroy(){
		TMLog.ed(UIBackgroundMusic.class, "onActivityDestroy");
		// unknownPlaylist resets the name to NO_PLAYLIST, so the next pageChanged starts its
		// playlist afresh; its stopMusic goes through getMediaPlayer, which creates a player if
		// none exists, so release has a player to act on.
		resumeButtonState = BUTTON_STATE.STOPPED;
		unknownPlaylist();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public static void onActivityResume(){
		TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
		// After onActivityDestroy the player is null, and a state other than PAUSE means nothing
		// was playing when the activity paused.
		if(mediaPlayer != null && resumeButtonState == BUTTON_STATE.PAUSE){
			resumeMusic();
		}
	};
	
	private static MediaPlayer getMediaPlayer(){
		TMLog.ed(UIBackgroundMusic.class, "getMediaPlayer");
		// setNextSongListener attaches to the field, so it runs only after the new player has been
		// assigned, once for each player.
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			setNextSongListener();
		}
		return mediaPlayer;
	}
	
	private static void setNextSongListener(){
		TMLog.ed(UIBackgroundMusic.class, "setNextSongListener");
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if(currentPlaylistAssets != null){
					// The next index may run past the end; playSong and playSongAssets wrap it to
					// 0, so with 3 songs the end of index 2 asks for 3 and plays index 0 again.
					playSongAssets(currentSongIndex + 1);
				}else{
					playSong(currentSongIndex + 1);
				}
			}};
			
				mediaPlayer.setOnCompletionListener(completionListener);
	}
	
	public static void pageChanged(int articleIndex){
		TMLog.ed(UIBackgroundMusic.class, "pageChanged");
		String playlist = getPlaylist(articleIndex);
		// A null or empty playlist stops the music; a name equal to the current one, ignoring
		// case, leaves the current song playing, so "Jazz" on one article and "jazz" on the next
		// play on without a break.
		if(playlist == null || playlist.isEmpty() ){
			unknownPlaylist();
		}else if(currentPlaylistName.equalsIgnoreCase(playlist ) == false){
			startPlaylist(playlist);
		}
	}

	private static void unknownPlaylist() {
		TMLog.ed(UIBackgroundMusic.class, "unknownPlaylist");
		currentPlaylist = null;
		currentPlaylistAssets = null;
		currentPlaylistName = NO_PLAYLIST;
		stopMusic();
	}

	private static void startPlaylist(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "startPlaylist");
		// A null listing counts as no playlist. Sorting fixes the play order lexicographically, by
		// name for assets and by path for files, so "10.mp3" comes before "2.mp3". The name is
		// recorded only after a listing succeeds; an empty listing records it, but nothing plays
		// and the button shows STOPPED.
		if(ReaderApplication.appType == Publication.Type.magazine){
			String[] assets = getFileFromAssets(playlist);
			if(assets == null){
				unknownPlaylist();
				return;
			}
			Arrays.sort(assets);
			currentPlaylistAssets = assets;
			currentPlaylistName = playlist;
			playSongAssets(0);
		}else{
			File[] files = getFile(playlist);
			if(files == null){
				unknownPlaylist();
				return;
			}
			Arrays.sort(files);
			currentPlaylist = files;
			currentPlaylistName = playlist;
			playSong(0);	
		}
	}

	private static void playSong(int index){
		TMLog.ed(UIBackgroundMusic.class, "playSong");
		if(currentPlaylist == null || currentPlaylist.length == 0){
			setMediaButton(BUTTON_STATE.STOPPED);
			return;
		}
		
		// Any index at or past the end becomes 0, which makes the playlist loop.
		currentSongIndex = (currentPlaylist.length <= index) ? 0 : index;//should we loop or not?
		File songToPlay = currentPlaylist[currentSongIndex];
		
		
		try {
			MediaPlayer mediaPlayer = getMediaPlayer();
			// reset returns the player to its idle state, which setDataSource needs when the
			// player has already played a song; prepare blocks until the file can start.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(currentContext, Uri.fromFile(songToPlay));
			mediaPlayer.prepare();
			mediaPlayer.start();
			setMediaButton(BUTTON_STATE.PAUSE);
		} catch (IOException e) {
			e.printStackTrace();
			// nothing plays: the button must not offer pause or play
			setMediaButton(BUTTON_STATE.STOPPED);
		}
		
	}

	private static void playSongAssets(int index){
		TMLog.ed(UIBackgroundMusic.class, "playSongAssets");
		if(currentPlaylistAssets == null || currentPlaylistAssets.length == 0){
			setMediaButton(BUTTON_STATE.STOPPED);
			return;
		}
		
		// Same wrap to 0 as in playSong.
		currentSongIndex = (currentPlaylistAssets.length <= index) ? 0 : index;//should we loop or not?
		String songToPlay = currentPlaylistAssets[currentSongIndex];
		
		
		try {
			MediaPlayer mediaPlayer = getMediaPlayer();
			mediaPlayer.reset();
			
			
			// asset listings hold bare file names, so open them by their full asset path
			AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets()
					.openFd("magazine/" + MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + currentPlaylistName + "/" + songToPlay);
		    // openFd gives the descriptor of the APK with the asset's offset and length, so all
		    // three must be passed; an asset that openFd cannot map raises IOException and leaves
		    // the button STOPPED.
		    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
		    afd.close();
			
			mediaPlayer.prepare();
			mediaPlayer.start();
			setMediaButton(BUTTON_STATE.PAUSE);
		} catch (IOException e) {
			e.printStackTrace();
			// nothing plays: the button must not offer pause or play
			setMediaButton(BUTTON_STATE.STOPPED);
		}
		
	}
	
	private static void stopMusic(){
		TMLog.ed(UIBackgroundMusic.class, "stopMusic");
		// The button shows STOPPED even if the player was not playing; a player that is paused
		// rather than playing is not stopped here.
		setMediaButton(BUTTON_STATE.STOPPED);
		if(getMediaPlayer().isPlaying()){
			getMediaPlayer().stop();
		}
	}
	
	public static void pauseMusic(){
		TMLog.ed(UIBackgroundMusic.class, "pauseMusic");
		// While the music is STOPPED there is nothing to pause, and showing a play icon would be
		// wrong.
		if(currentButtonState == BUTTON_STATE.STOPPED) return;
		setMediaButton(BUTTON_STATE.PLAY);
		if(getMediaPlayer().isPlaying()){
			getMediaPlayer().pause();
		}
	}
	
	public static void resumeMusic(){
		TMLog.ed(UIBackgroundMusic.class, "resumeMusic");
		// Starts the player without checking the state; calls from onActivityResume and
		// otherAudioStopped are gated by their saved states.
		setMediaButton(BUTTON_STATE.PAUSE);
		getMediaPlayer().start();
	}
	
	private static String getPlaylist(int articleIndex) {
		TMLog.ed(UIBackgroundMusic.class, "getPlaylist");
		String playlist = null;
		// No article list, or an article index beyond it, counts as no playlist.
		if (TwixlReaderAndroidActivity.articles != null && TwixlReaderAndroidActivity.articles.size() > articleIndex) {
			Article article = TwixlReaderAndroidActivity.articles.get(articleIndex);
			playlist = article.getBackgroundMusicPlaylist();
		}
		return playlist;
	}
	
	private static File[] getFile(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "getFile");
		String uri = MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlist;
		// File.listFiles returns null when the path is not a directory, which startPlaylist treats
		// as no playlist.
		return FileLocator.getPathForUrl(uri).listFiles();
	}
	
	private static String[] getFileFromAssets(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "getFileFromAssets");
		String uri = "magazine/" + MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlist;
		String[] list = null;
		try {
			// On IOException the list stays null, which startPlaylist treats as no playlist.
			list = ReaderApplication.getAppContext().getAssets().list(uri);
		} catch (IOException e) {

		}
		return list;
	}

	private static void setMediaButton(BUTTON_STATE state){
		TMLog.ed(UIBackgroundMusic.class, "setMediaButton");
		// The state is stored even when there is no topbar, so a later setup can show it.
		currentButtonState = state;
		UITopbar topbar = TwixlReaderAndroidActivity.topbar;
		
		if(topbar == null) return;
		switch (currentButtonState) {
		case PAUSE:
			topbar.setBackgroundMediaButton("bg_music_pause");
			break;
		case STOPPED:
			// An empty name is passed for STOPPED, in contrast to the two named icons.
			topbar.setBackgroundMediaButton("");
			break;
		case PLAY:
			topbar.setBackgroundMediaButton("bg_music_play");
			break;
		}		
	}

	public static void mediaButtonClicked() {
		TMLog.ed(UIBackgroundMusic.class, "mediaButtonClicked");
		if(currentButtonState == BUTTON_STATE.PAUSE){
			pauseMusic();
		}else{
			resumeMusic();
			pauseOtherMedia();
		}
	}
	
	private static void pauseOtherMedia(){
		TMLog.ed(UIBackgroundMusic.class, "pauseOtherMedia");
		if(UISound.audiostream != null && UISound.audiostream.isPlaying()){
			// Stops a playing sound rather than pausing it.
			UISound.audiostream.stop();
		}
		UIMovie.pauseMovie(true);
	}

	public static void otherAudioStopped() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStopped");
		if(otherMediaButtonState == BUTTON_STATE.PAUSE){
			resumeMusic();
		}
	}

	public static void otherAudioStarted() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStarted");
		otherMediaButtonState = currentButtonState;
		pauseMusic();
	}
}
