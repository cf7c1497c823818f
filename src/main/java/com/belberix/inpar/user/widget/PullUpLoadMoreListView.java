/*
 * A ListView that asks its OnLoadMoreListener for more rows when the user stops scrolling with the
 * last row in view. onScroll records the list size and the position just past the last visible
 * row, and onScrollStateChanged compares the two once scrolling goes idle. A load shows the footer
 * spinner and sets isLoading until the caller calls loadComplete. setOver(true) stops further
 * loads.
 */
package com.belberix.inpar.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belberix.inpar.user.R;

public class PullUpLoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private OnLoadMoreListener mListener;
    boolean isLoading;
    boolean isOver;
    int lastVisibleItem;
    int totalItemCount;

    View footer;

    public PullUpLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PullUpLoadMoreListView(Context context) {
        super(context);
        initView(context);
    }

    public PullUpLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // The footer row itself stays in the list, and only its inner load_layout is hidden, so
        // totalItemCount always includes this one extra row.
        footer = LayoutInflater.from(context).inflate(R.layout.view_list_load_more, null);
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);  // 初始时设置加载更多的view不显示
        addFooterView(footer);
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Example: with 20 data rows plus the footer, totalItemCount is 21, and first visible 12
        // plus 9 visible also gives 21, so a load starts. setOnLoadMoreListener must be called
        // before the user can reach the bottom, because mListener is used here without a check.
        if (!isOver && this.totalItemCount == this.lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            // Set before the callback so that further idle events at the bottom do not start a
            // second load until loadComplete clears it.
            isLoading = true;
            footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
            mListener.loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;

    }

    // 接口方法
    public interface OnLoadMoreListener {
        void loadMore();

    }

    // 设置加载更多监听接口
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.mListener = listener;
    }

    // 加载完成后执行，隐藏footer
    public void loadComplete() {
        isLoading = false;
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
    }

    // 当前界面没有更多数据了，不再触发加载更多
    public void setOver(boolean isOver) {
        // Does not hide the footer. Call setOver(false) to allow loading again.
        this.isOver = isOver;
    }

}
