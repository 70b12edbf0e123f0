/*
 * Wraps stopping the home screen's pull-to-refresh spinner as a () -> Unit, so it can be passed
 * anywhere a completion callback is expected.
 */
package com.gartadex.ui

class SwipeRefreshStopAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.swipeRefresh.isRefreshing = false
    }
}
