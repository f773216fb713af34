package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

/**
 * Shows one frame of an image sequence; dragging sideways scrubs through the frames. A drag across
 * the whole width of the view steps through all frames once, going on past the last frame from the
 * first one (a turning object). Dragging right goes forward, left back; reverse swaps the two.
 */
public class ImageSequenceView extends ImageView {

	private final ImageSequence mSequence;
	private Drawable[] mFrames;
	private int mCurrentFrame = 0;
	private float mDragStartX;
	private int mDragStartFrame;

	public ImageSequenceView(Context context, AttributeSet attrs, ImageSequence is) {
		super(context, attrs);
		mSequence = is;
		mFrames = new Drawable[is.getCount()];
	}

	/** Loads every frame up front, so that dragging only swaps drawables. */
	public void renderImageSequence() {
		TMLog.ed(getClass(), "renderImageSequence");
		for (int i = 0; i < mFrames.length; i++) {
			getFrame(i);
		}
	}

	private Drawable getFrame(int index) {
		if (mFrames[index] == null) {
			mFrames[index] = TMFile.loadImage(mSequence.getImageUrl(index));
		}
		return mFrames[index];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onTouchEvent");
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragStartX = event.getX();
			mDragStartFrame = mCurrentFrame;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			showFrame(frameForDrag(mDragStartFrame, event.getX() - mDragStartX, getWidth(), mFrames.length, mSequence.isReverse()));
			break;
		default:
			break;
		}
		return true;
	}

	private void showFrame(int index) {
		if (index != mCurrentFrame) {
			mCurrentFrame = index;
			setImageDrawable(getFrame(index));
		}
	}

	/** The frame shown after dragging dx px from startFrame over a view width px wide. */
	static int frameForDrag(int startFrame, float dx, int width, int count, boolean reverse) {
		int steps = (int) (dx * count / Math.max(1, width));
		if (reverse) {
			steps = -steps;
		}
		int frame = (startFrame + steps) % count;
		return frame < 0 ? frame + count : frame;
	}
}
