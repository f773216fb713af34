/*
 * A Scroller that ignores the duration ViewPager asks for and uses mDuration in both startScroll
 * overloads; setViewPagerSpeed sets that duration and places this scroller into the pager's
 * private mScroller field by reflection.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {
  public final String TAG = ViewPagerScroller.class.getName();
  private int mDuration = 5000;

  public ViewPagerScroller(Context context) {
    super(context);
  }

  public void setFixedDuration(int d)
  {
    mDuration = d;
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    TMLog.ed(getClass(), "startScroll");
    super.startScroll(startX, startY, dx, dy, mDuration);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    TMLog.ed(getClass(), "startScroll fixed");
    super.startScroll(startX, startY, dx, dy, mDuration);
  }


  public void setInstantSpeed(ViewPager myPager) {
    setViewPagerSpeed(0, myPager);
  }

  public void setDefaultSpeed(ViewPager myPager) {
    setViewPagerSpeed(250, myPager);
  }

  public void setViewPagerSpeed(int speed, ViewPager myPager) {

    TMLog.ed(getClass(), "setViewPagerSpeed");
    try {
      Field mScroller;
      // The name must match the support library's private field; if the lookup throws, the error
      // is only logged and the pager keeps its own scroller.
      mScroller = ViewPager.class.getDeclaredField("mScroller");
      mScroller.setAccessible(true);
      setFixedDuration(speed);
      mScroller.set(myPager, this);
    } catch (Exception e) {
      TMLog.e(this.getClass(), "Exception while setting viewpager speed");
    }
  }
}
