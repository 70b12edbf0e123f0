package com.gartadex.ui

/**
 * Re-calls fetchNotificationCount with the next retry count (first retry path).
 */
internal class NotificationCountRetryFirst(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Forwards retryCount + 1, e.g. attempt 0 becomes attempt 1.
        activity.fetchNotificationCount(retryCount + 1)
    }
}
