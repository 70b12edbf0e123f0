package com.gartadex.ui

/**
 * Re-calls fetchContactInfo with the next retry count after a failed request.
 */
internal class ContactRetrySecond(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Runs on the main thread. Forwards the next attempt number, e.g. 1 becomes 2.
        activity.fetchContactInfo(retryCount + 1)
    }
}
