package com.gartadex.ui

/**
 * Re-calls fetchGamesFromApi with the next retry count (retry branch 2).
 */
internal class GamesRetrySecond(
    private val activity: HomeActivity,
    private val retryCount: Int,
) {
    fun run() {
        // Forwards retryCount + 1, e.g. attempt 1 becomes attempt 2.
        activity.fetchGamesFromApi(retryCount + 1)
    }
}
