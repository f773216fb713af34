package com.allalin.androidreader.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * A frame on the page through which a larger content image is scrolled (and zoomed), with its
 * own links, media and actions placed on the content. Actions of its buttons are kept apart from
 * its own actions, so the order of actions and buttons in the XML does not matter.
 */
public class Scrollable extends TwixlElement implements MediaHolder {
	/** Largest bitmap side one ImageView is given; larger content is cut into tiles. */
	public static final int MAX_TILE_SIZE = 2048;

	private String mFile;
	private int mContentX, mContentY, mContentW, mContentH;
	private boolean mEnablePaging;
	private boolean mEnableZooming;
	private ArrayList<Pagelink> mPagelinks = new ArrayList<Pagelink>();
	private ArrayList<Movie> mMovies = new ArrayList<Movie>();
	private ArrayList<Weblink> mWeblinks = new ArrayList<Weblink>();
	private ArrayList<Action> mActions = new ArrayList<Action>();
	private ArrayList<Action> mButtonActions = new ArrayList<Action>();
	private ArrayList<Sound> mSounds = new ArrayList<Sound>();

	/**
	 * Cuts a bitmap larger than MAX_TILE_SIZE into tiles of at most that size. Each view carries
	 * its own layout parameters: the tile's offset and size times scale.
	 */
	public static ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap bitmap, Scrollable s, float scale) {
		TMLog.ed(Scrollable.class, "superglue");
		ArrayList<View> views = new ArrayList<View>();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		for (int top = 0; top < height; top += MAX_TILE_SIZE) {
			int tileH = Math.min(MAX_TILE_SIZE, height - top);
			for (int left = 0; left < width; left += MAX_TILE_SIZE) {
				int tileW = Math.min(MAX_TILE_SIZE, width - left);
				Bitmap tile = Bitmap.createBitmap(bitmap, left, top, tileW, tileH);
				ImageView iv = new ImageView(activity);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(tile);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (tileW * scale), (int) (tileH * scale));
				lp.setMargins((int) (left * scale), (int) (top * scale), 0, 0);
				iv.setLayoutParams(lp);
				views.add(iv);
			}
		}
		return views;
	}

	/**
	 * A scrollable needs an area, a content size and its content image there.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		return hasSize() && mContentW > 0 && mContentH > 0 && fileExists(context, mFile);
	}

	/**
	 * The zoom at which the whole content fits the frame when zooming is on; 1 otherwise.
	 */
	public float getFullVisibleScale() {
		TMLog.ed(getClass(), "getFullVisibleScale");
		if (!mEnableZooming || mContentW <= 0 || mContentH <= 0) {
			return 1f;
		}
		return (float) Math.min(1.0, Math.min(getW() / mContentW, getH() / mContentH));
	}

	/** Content width on screen in px. */
	public int getScaledContentW() {
		return (int) Math.round(mContentW * ReaderApplication.scale);
	}

	/** Content height on screen in px. */
	public int getScaledContentH() {
		return (int) Math.round(mContentH * ReaderApplication.scale);
	}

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

	public int getContentX() {
		return mContentX;
	}

	public void setContentX(int contentX) {
		mContentX = contentX;
	}

	public int getContentY() {
		return mContentY;
	}

	public void setContentY(int contentY) {
		mContentY = contentY;
	}

	public int getContentW() {
		return mContentW;
	}

	public void setContentW(int contentW) {
		mContentW = contentW;
	}

	public int getContentH() {
		return mContentH;
	}

	public void setContentH(int contentH) {
		mContentH = contentH;
	}

	public boolean isEnablePaging() {
		return mEnablePaging;
	}

	public void setEnablePaging(boolean enablePaging) {
		mEnablePaging = enablePaging;
	}

	public boolean isEnableZooming() {
		return mEnableZooming;
	}

	public void setEnableZooming(boolean enableZooming) {
		mEnableZooming = enableZooming;
	}

	public ArrayList<Pagelink> getPagelinks() {
		return mPagelinks;
	}

	public void setPagelinks(ArrayList<Pagelink> pagelinks) {
		mPagelinks = pagelinks;
	}

	@Override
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

	@Override
	public ArrayList<Sound> getSounds() {
		return mSounds;
	}

	public void setSounds(ArrayList<Sound> sounds) {
		mSounds = sounds;
	}
}
