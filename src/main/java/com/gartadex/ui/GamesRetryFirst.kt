package com.gartadex.ui

/**
 * Re-calls fetchGamesFromApi with the next retry count (retry branch 1).
 */
internal class GamesRetryFirst(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Forwards retryCount + 1, e.g. attempt 0 becomes attempt 1.
        activity.fetchGamesFromApi(retryCount + 1)
    }
}
