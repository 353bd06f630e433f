/*
 * Checks after every scroll change whether the bottom of the first child is within the visible
 * area, allowing for bottom padding. If it is, the registered listener is notified. The bottom
 * test is also public, so callers can ask before any scrolling happens.
 */
package com.zenrotro.securetask.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** A ScrollView that tells its listener when it has been scrolled to the bottom. */
public class ScrollableView extends ScrollView {

    public interface ScrollListener {
        void onScrolledToBottom(ScrollableView scrollView);
    }

    private ScrollListener listener;

    public ScrollableView(Context context) {
        super(context);
    }

    public ScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /** True when the content's end is in view, which includes content that fits without scrolling. */
    public boolean isScrolledToBottom() {
        View child = getChildAt(0);
        // With no content there is nothing left to scroll to, so this counts as at the bottom.
        if (child == null) {
            return true;
        }
        // With the child's bottom at 1200, height 500, no padding and scrollY 700, 1200 - 1200 =
        // 0, so this is true; at scrollY 650 the result is 50, so it is false.
        return child.getBottom() - (getHeight() - getPaddingBottom() + getScrollY()) <= 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // This fires on every scroll event while at the bottom, so the listener may be called
        // several times in a row.
        if (listener != null && isScrolledToBottom()) {
            listener.onScrolledToBottom(this);
        }
    }
}
