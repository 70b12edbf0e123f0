package com.gartadex.ui

/**
 * Re-calls fetchContactInfo with the next retry count after an unsuccessful response.
 */
internal class ContactRetryFirst(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Runs on the main thread. Forwards the next attempt number, e.g. 0 becomes 1.
        activity.fetchContactInfo(retryCount + 1)
    }
}
