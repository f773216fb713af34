package com.allalin.androidreader.model;

/**
 * A tap area that opens web content in a popup. It shares the web settings of Webviewer; the
 * popup geometry is scaled like x, y, w and h, the background opacity is stored as given.
 */
public class Weboverlay extends Webviewer {
	private int mPopupX, mPopupY, mPopupW, mPopupH;
	private String mBackgroundColor = "";
	private double mBackgroundOpacity = 1.0;

	public int getPopupX() {
		return mPopupX;
	}

	public void setPopupX(int popupX) {
		mPopupX = popupX;
	}

	public int getPopupY() {
		return mPopupY;
	}

	public void setPopupY(int popupY) {
		mPopupY = popupY;
	}

	public int getPopupW() {
		return mPopupW;
	}

	public void setPopupW(int popupW) {
		mPopupW = popupW;
	}

	public int getPopupH() {
		return mPopupH;
	}

	public void setPopupH(int popupH) {
		mPopupH = popupH;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity() {
		return mBackgroundOpacity;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		mBackgroundOpacity = backgroundOpacity;
	}
}
