package com.allalin.androidreader.UIBase.scrollable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSequenceViewTest {

	/** A drag over the whole width passes all frames once; it goes on round the ends. */
	@Test
	public void frameFollowsTheDragDistance() {
		assertEquals(0, ImageSequenceView.frameForDrag(0, 40, 200, 4, false));
		assertEquals(2, ImageSequenceView.frameForDrag(0, 100, 200, 4, false));
		assertEquals(3, ImageSequenceView.frameForDrag(0, 50, 200, 4, true));
		assertEquals(0, ImageSequenceView.frameForDrag(3, 50, 200, 4, false));
		assertEquals(3, ImageSequenceView.frameForDrag(0, -50, 200, 4, false));
	}
}
