package com.gartadex.ui

import com.gartadex.network.GamesResponse

/**
 * Replaces the games list in the adapter.
 */
internal class GamesUpdate(
    private val activity: HomeActivity,
    private val gamesResponse: GamesResponse,
) {
    fun run() {
        // Passes data.games through as given. No empty-list check happens here.
        activity.gamesAdapter.updateGames(gamesResponse.data.games)
    }
}
