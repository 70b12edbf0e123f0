package com.gartadex.ui;

import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Forwards navigation item selection and swipe-to-refresh to BasePageActivity.
public final class BasePageMenuListener
        implements u3.g_2.b_2, SwipeRefreshLayout.OnRefreshListener {

    public final BasePageActivity activity;

    /**
     * One instance serves both the navigation item callback and swipe refresh.
     */
    public BasePageMenuListener(BasePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(MenuItem item) {
        return BasePageActivity.onNavItemSelected(activity, item);
    }

    @Override
    public void onRefresh() {
        BasePageActivity.onSwipeRefresh(activity);
    }
}
