package com.allalin.androidreader.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * One state of a multistate or slideshow: its image, an optional fullscreen image and the links
 * that work while it is shown. Actions of its buttons are kept apart from its own actions, so the
 * order of actions and buttons in the XML does not matter.
 */
public class State {
	private String mFile;
	private String mName = "";
	private String mFull = "";
	private ArrayList<Pagelink> mPagelinks = new ArrayList<Pagelink>();
	private ArrayList<Movie> mMovies = new ArrayList<Movie>();
	private ArrayList<Weblink> mWeblinks = new ArrayList<Weblink>();
	private ArrayList<Action> mActions = new ArrayList<Action>();
	private ArrayList<Action> mButtonActions = new ArrayList<Action>();
	private ArrayList<Sound> mSounds = new ArrayList<Sound>();

	/**
	 * The image must be there, and the full image too when the multistate shows fullscreen.
	 */
	public boolean isValid(Context context, boolean showFullscreen) {
		TMLog.ed(getClass(), "isValid");
		return TwixlElement.fileExists(context, mFile) && (!showFullscreen || TwixlElement.fileExists(context, mFull));
	}

	public Drawable getImage() {
		TMLog.ed(getClass(), "getImage");
		return TMFile.loadImage(mFile);
	}

	/**
	 * The full image, or the normal one when the state has none.
	 */
	public Drawable getFullImage() {
		TMLog.ed(getClass(), "getFullImage");
		return TMFile.loadImage(mFull.length() > 0 ? mFull : mFile);
	}

	/**
	 * The actions of the buttons in this state; their area is the button's.
	 */
	public void setActionsFromButtons(ArrayList<TMButton> buttons) {
		TMLog.ed(getClass(), "setActionsFromButtons");
		mButtonActions = new ArrayList<Action>();
		for (TMButton button : buttons) {
			mButtonActions.addAll(button.getActions());
		}
	}

	/**
	 * Its own actions followed by those of its buttons.
	 */
	public ArrayList<Action> getActions() {
		ArrayList<Action> all = new ArrayList<Action>(mActions);
		all.addAll(mButtonActions);
		return all;
	}

	public void setActions(ArrayList<Action> actions) {
		mActions = actions;
	}

	public String getFile() {
		return mFile;
	}

	public void setFile(String file) {
		mFile = file;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = (name == null) ? "" : name;
	}

	public String getFull() {
		return mFull;
	}

	public void setFull(String full) {
		mFull = (full == null) ? "" : full;
	}

	public ArrayList<Pagelink> getPagelinks() {
		return mPagelinks;
	}

	public void setPagelinks(ArrayList<Pagelink> pagelinks) {
		mPagelinks = pagelinks;
	}

	public ArrayList<Movie> getMovies() {
		return mMovies;
	}

	public void setMovies(ArrayList<Movie> movies) {
		mMovies = movies;
	}

	public ArrayList<Weblink> getWeblinks() {
		return mWeblinks;
	}

	public void setWeblinks(ArrayList<Weblink> weblinks) {
		mWeblinks = weblinks;
	}

	public ArrayList<Sound> getSounds() {
		return mSounds;
	}

	public void setSounds(ArrayList<Sound> sounds) {
		mSounds = sounds;
	}
}
