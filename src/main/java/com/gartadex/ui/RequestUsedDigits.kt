/*
 * Requests used open and close digits for the current gameName with game type "3", then on the
 * main thread replaces both server sets and redraws. An unsuccessful response changes nothing, and
 * exceptions are only logged.
 */
package com.gartadex.ui

import android.util.Log
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the already used open and close digits from the server and refreshes the display.
 */
internal suspend fun SPDPTPActivity.requestUsedDigits(mobile: String) {
    try {
        val response = RetrofitClient.apiService.getUsedDigits(
            mapOf(
                "mobile"    to mobile,
                "game_name" to gameName,
                "game_type" to "3"
            )
        )
        if (response.isSuccessful && response.body()?.success == true) {
            val data = response.body()?.data
            withContext(Dispatchers.Main) {
                // Sets are replaced rather than merged, and a missing list clears the set.
                serverUsedOpenDigits  = data?.openDigits?.toMutableSet() ?: mutableSetOf()
                serverUsedCloseDigits = data?.closeDigits?.toMutableSet() ?: mutableSetOf()
                updateDisplay()
            }
        }
    } catch (e: Exception) {
        Log.e("SPDPTPActivity", "Failed to fetch used digits", e)
    }
}
