/*
 * Counts pages of a list and calls onLoadMore with the next page number when the last row comes
 * into view, after the user has scrolled at least once.
 */
package galsavan.yemoney.request;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once each time the user scrolls the list to its last row.
 */
public abstract class ScrollListener implements AbsListView.OnScrollListener {

    private int page = 0;
    private int loadedTotal = 0;
    private boolean scrolled = false;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE)
            scrolled = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loadedTotal blocks repeat calls until the row count changes. For example, 10 rows
        // trigger page 1 once, and later scrolls over those same 10 rows do nothing.
        if (scrolled && totalItemCount > 0 && totalItemCount != loadedTotal
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadedTotal = totalItemCount;
            page++;
            onLoadMore(page, totalItemCount);
        }
    }
}
