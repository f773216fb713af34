package com.allalin.androidreader.UIBase.scrollable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Scrollable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 200x100 frame over larger content: the limits of panning and zooming. */
@RunWith(RobolectricTestRunner.class)
public class ScrollableViewTest {

	private static ScrollableView frame(int contentH, boolean zooming) {
		ReaderApplication.scale = 1;
		Scrollable s = new Scrollable();
		s.setW(200);
		s.setH(100);
		s.setContentW(400);
		s.setContentH(contentH);
		s.setEnableZooming(zooming);
		ScrollableView view = new ScrollableView(RuntimeEnvironment.getApplication(), null, 0);
		view.setScrollable(s, null, s.getFullVisibleScale());
		view.addView(new RelativeLayout(RuntimeEnvironment.getApplication()));
		return view;
	}

	/** A move is cut at the content's edge; only a stop along the move's main direction counts as a border hit. */
	@Test
	public void bordersStopTheMove() {
		ScrollableView view = frame(100, false);
		assertFalse(view.checkForBorderMove(150, 0));
		assertTrue(view.checkForBorderMove(100, 0));
		assertEquals(200, view.getScrollX());
		assertTrue(view.checkForBorderMove(5, 40));
		assertFalse(view.checkForBorderMove(-40, 5));
		assertEquals(160, view.getScrollX());
		assertEquals(0, view.getScrollY());
	}

	/** Zoom runs from the full-visible scale (content 200x100 fits) to twice that; the pan limits follow. */
	@Test
	public void zoomStaysWithinItsLimits() {
		ScrollableView view = frame(200, true);
		view.setZoom(5f, 0, 0);
		assertEquals(2f, view.getChildAt(0).getScaleX(), 0f);
		view.checkForBorderMove(1000, 1000);
		assertEquals(200, view.getScrollX());
		assertEquals(100, view.getScrollY());
		view.setZoom(0.1f, 0, 0);
		assertEquals(1f, view.getChildAt(0).getScaleX(), 0f);
		assertEquals(0, view.getScrollX());
		assertEquals(0, view.getScrollY());
	}
}
