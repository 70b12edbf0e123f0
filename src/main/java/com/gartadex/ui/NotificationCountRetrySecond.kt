package com.gartadex.ui

/**
 * Re-calls fetchNotificationCount with the next retry count (second retry path).
 */
internal class NotificationCountRetrySecond(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Forwards retryCount + 1, e.g. attempt 1 becomes attempt 2.
        activity.fetchNotificationCount(retryCount + 1)
    }
}
