package com.gartadex.ui

/**
 * Applies the unread count to the notification badge.
 */
internal class NotificationBadgeUpdate(
    private val activity: HomeActivity,
    private val unreadCount: Int,
) {
    fun run() {
        // Forwards the count as given. No clamping or zero check happens here.
        activity.updateNotificationBadge(unreadCount)
    }
}
