package com.belberix.inpar.user.widget;

import android.widget.AbsListView;

/**
 * Scroll listener that calls back when scrolling stops with the last row in view, so the caller
 * can load the next page. Callers skip the call themselves while loading or after the last page.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

    private AutoLoadCallBack mCallback;

    public AutoLoadListener(AutoLoadCallBack callback) {
        this.mCallback = callback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
            mCallback.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    // 加载更多回调
    public interface AutoLoadCallBack {
        void execute();
    }
}
