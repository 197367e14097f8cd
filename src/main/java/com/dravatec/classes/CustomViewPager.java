/*
 * A ViewPager whose swiping can be turned off. One flag starts true, setPagingEnabled changes it,
 * and both touch handlers read it.
 */
package com.dravatec.classes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean isPagingEnabled;

    public CustomViewPager(Context context) {
        super(context);
        this.isPagingEnabled = true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // While paging is disabled, both handlers return false, so the pager neither intercepts
        // nor handles the gesture.
        return !isPagingEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return !isPagingEnabled ? false : super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
