/*
 * Builds an image view for each TMButton model in the interactive container and runs the model's
 * actions when it is pressed. createButton resets the model, shows its normal image and stores the
 * model as the view's tag. On "long" articles a touch-down is handed to the activity with a
 * timestamp through setButtonClicked, and doClickActions is the entry point for running it later.
 * On other articles a click toggles the image and runs the actions at once.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TMButton;

import java.util.Iterator;

public class UIButton extends TMBaseUI{
	static TwixlReaderAndroidActivity mActivity;
	private static ImageView iv_button;
	/**
	 * Overwritten by each createButton call, so the handlers read their model from the view tag
	 * and each view acts on its own button; mActivity is the activity from the latest call.
	 */
	private static TMButton mButton;
	
	public static void createButton(final TwixlReaderAndroidActivity activity, TMButton tmButton){
		TMLog.ed(UIButton.class, "createButton");
		mActivity = activity;
		mButton = tmButton;
		mButton.reset();
		
		RelativeLayout interactiveContainter = getInteractiveContainter();

		
		iv_button = new ImageView(activity);
		
		// debug highlight of the button area, switched off
	if("N".equals("Y"))
        	iv_button.setBackgroundColor(Color.argb(125, 255, 0, 255));
		
		iv_button.setImageDrawable(TMFile.loadImage(mButton.getNormal()));
		
		iv_button.setTag(mButton);
		
		if (ReaderApplication.currentArticleType.equals("long")) {
				iv_button.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							activity.setButtonClicked(System.currentTimeMillis(), (ImageView) v, (TMButton) v.getTag());
						}
						// Returning false leaves the touch unconsumed, so the view and other
						// listeners still receive the gesture.
						return false;
					}

				});
		} else iv_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TMButton clicked_button = (TMButton) v.getTag();
				toggle((ImageView) v,clicked_button);
				doActions(clicked_button);
				
			}
		});

		interactiveContainter.addView(iv_button, mButton.getAboveZeroLayoutParams());
	}
	
	public static void doClickActions(ImageView iv_button, TMButton clicked_button){
		toggle(iv_button,clicked_button);
		doActions(clicked_button);
	}

	private static void toggle(ImageView iv_button,TMButton b) {
		TMLog.ed(UIButton.class, "toggle");
		// A button without a click image never swaps images and keeps its visible state.
		if(b.getClick()==null || b.getClick().equals("")) return;
		
		if(b.normalIsVisible())
			iv_button.setImageDrawable(TMFile.loadImage(b.getClick()));
		else 
			iv_button.setImageDrawable(TMFile.loadImage(b.getNormal()));

		// The model's flag is flipped after the image swap, so the next toggle picks the other
		// image.
		b.toggle();
	}

	private static void doActions(TMButton b) {
		TMLog.ed(UIButton.class, "doActions");
		Iterator<Action> iter = b.getActions().iterator();
		while (iter.hasNext()) {
			Action action = iter.next();
			// The current page is looked up for each action, and an action is skipped while there
			// is no current page.
			Page currentPage = mActivity.getCurrentPageObject();
			if (currentPage != null) {
				UIAction.doAction(mActivity, action, currentPage);
			}
		}
	}
}
