package br.com.tallevel.somasegtecnico;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end and the last load has grown the
 * list. The first call, with the list holding only its footer, asks for the first page.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // How many rows before the end start the next load.
    private int visibleThreshold = 5;
    /**
     * Pages loaded so far, and the item count at the last growth.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so that the first growth of the list counts as a finished load.
     */
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list that shrank (the footer removed after the last page) starts over and waits for
        // growth again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // The pending load has arrived once the list grew.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // With 20 items and 6 visible from item 12, 12 + 6 + 5 = 23 >= 20, so the next page is
        // asked for.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            // A false return leaves loading off, so the next scroll asks again.
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the given page. Returns true while that load is pending.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
