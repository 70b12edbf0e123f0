package com.gartadex.ui

/**
 * Re-calls fetchGamesFromApi with the next retry count (retry branch 3).
 */
internal class GamesRetryThird(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Forwards retryCount + 1, e.g. attempt 2 becomes attempt 3.
        activity.fetchGamesFromApi(retryCount + 1)
    }
}
