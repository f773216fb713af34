/*
 * Unit-level checks for multistate stepping, button click state and background music setup, run
 * without a live reader activity.
 */
package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.TMButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under multistates and buttons. */
@RunWith(RobolectricTestRunner.class)
public class ElementRulesTest {

	@Test
	public void stateIndexStopsAtBothEndsUnlessItLoops() {
		// stepIndex takes the current index, the state count, the direction and whether to loop.
		// It returns -1 when a step would leave 0..count-1 without looping; with looping, 2
		// forward wraps to 0 and 0 backward wraps to 2.
		assertEquals(1, UIMultistate.stepIndex(0, 3, true, false));
		assertEquals(-1, UIMultistate.stepIndex(2, 3, true, false));
		assertEquals(0, UIMultistate.stepIndex(2, 3, true, true));
		assertEquals(1, UIMultistate.stepIndex(2, 3, false, false));
		assertEquals(-1, UIMultistate.stepIndex(0, 3, false, false));
		assertEquals(2, UIMultistate.stepIndex(0, 3, false, true));
	}

	@Test
	public void buttonWithoutClickImageKeepsItsState() {
		// Only a normal image is set, so a click has no second image to swap to.
		TMButton button = new TMButton();
		button.setNormal("btn/n.png");
		UIButton.doClickActions(new ImageView(RuntimeEnvironment.getApplication()), button);
		assertTrue(button.normalIsVisible());
	}

	@Test
	public void musicWithoutArticlesHasNoPlaylist() {
		// With the static article list null, setup must leave hasBackgroundMusic false.
		TwixlReaderAndroidActivity.articles = null;
		UIBackgroundMusic.setup(RuntimeEnvironment.getApplication(), 0);
		assertFalse(UIBackgroundMusic.hasBackgroundMusic);
	}
}
