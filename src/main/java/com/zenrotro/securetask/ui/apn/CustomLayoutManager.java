/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime. The APN list
 * turns it off while its selection mode is active and back on when that mode ends.
 */
package com.zenrotro.securetask.ui.apn;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLayoutManager extends LinearLayoutManager {

    /**
     * Starts true, so the list scrolls normally until it is turned off.
     */
    private boolean scrollingEnabled = true;

    public CustomLayoutManager(Context context) {
        super(context);
    }

    public CustomLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    // Scrolling is allowed only while enabled and the base layout manager allows it
    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && super.canScrollVertically();
    }
}
