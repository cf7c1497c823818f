package com.belberix.inpar.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports reaching the bottom and the top. Each is reported once per arrival, so
 * a caller that loads a page at the bottom is not called again until it has left the bottom.
 */
public class ScrollViewExt extends ScrollView {

    private IScrollChangedListener mScrollViewListener;
    private boolean isAtBottom;

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(IScrollChangedListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener == null || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(getChildCount() - 1);
        // Distance left to scroll; 0 or less means the bottom of the content is in view.
        int diff = child.getBottom() + getPaddingBottom() - (getHeight() + t);
        if (diff <= 0) {
            if (!isAtBottom) {
                isAtBottom = true;
                mScrollViewListener.onScrolledToBottom();
            }
        } else {
            isAtBottom = false;
        }
        if (t == 0 && oldt != 0) {
            mScrollViewListener.onScrolledToTop();
        }
    }

    public interface IScrollChangedListener {
        void onScrolledToBottom();

        void onScrolledToTop();
    }
}
