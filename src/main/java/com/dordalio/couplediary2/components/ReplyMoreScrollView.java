/*
 * A ScrollView that asks for more content when scrolled to the top, and keeps the same rows in
 * view when the content grows. On attach it takes its first child as the content, shifts the
 * scroll by each change in that child's height, and listens for scroll changes. isLoading blocks
 * repeat requests until loadComplete is called, and setCanLoadMore turns requests on or off.
 */
package com.dordalio.couplediary2.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

public class ReplyMoreScrollView extends ScrollView implements ViewTreeObserver.OnScrollChangedListener {
    private boolean isLoading = false;

    private View contentView;
    /**
     * Content height at the last layout; scrollContentSizeReset sets it to 0.
     */
    private float prevContentHeight;

    private OnLoadMoreListener onLoadMoreListener = null;

    private boolean isCanLoadMore = false;

    public ReplyMoreScrollView(Context context) {
        super(context);
    }

    public ReplyMoreScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplyMoreScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view must already have a child when attached, since initialize reads getChildAt(0).
        initialize();
    }

    private void initialize() {
        this.contentView = getChildAt(0);
        contentView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // If rows added above make the content grow from 1000 to 1600 px, scrollY moves
                // from 0 to 600 and the rows that were on screen stay put; after
                // scrollContentSizeReset the shift is the full content height.
                int changedHeight = (int) (contentView.getHeight() - prevContentHeight);
                setScrollY(getScrollY() + changedHeight);

                smoothScrollBy(0, 0);

                prevContentHeight = contentView.getHeight();
            }
        });
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void onLoadMore() {
        // Set before the listener runs, so scroll events fired while it loads do not request
        // again.
        isLoading = true;

        if(onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void loadComplete() {
        this.isLoading = false;
    }

    public void scrollContentSizeReset() {
        this.prevContentHeight = 0;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.isCanLoadMore = canLoadMore;
    }

    @Override
    public void onScrollChanged() {
        // Any scroll event at or above the top edge counts, as long as no load is running and
        // loading is allowed.
        if(getScrollY() <= 0) {
            if(!isLoading && isCanLoadMore) {
                onLoadMore();
            }
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
