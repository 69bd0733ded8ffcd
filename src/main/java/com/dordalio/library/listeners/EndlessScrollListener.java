package com.dordalio.library.listeners;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. onLoadMore returns true while
 * more may come; clear() starts over from the first page.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public abstract boolean onLoadMore(int page, int totalItemsCount);

    public void clear() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            clear();
            previousTotalItemCount = totalItemCount;
        }
        // The page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
