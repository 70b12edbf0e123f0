/*
 * Requests up to 200 results, rebuilds the name-keyed map on the main thread and hands the adapter
 * a copy. Failures go back through fetchResults with the count raised by one, until retryCount
 * reaches maxRetries.
 */
package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Loads results and, on failure, waits 1.5 s before asking the activity to fetch again.
suspend fun HomeActivity.fetchResultsWithRetry(retryCount: Int, maxRetries: Int) {
    try {
        val response = RetrofitClient.apiService.getResults(mapOf("limit" to "200"))
        val body = response.body()
        // A successful HTTP response with a null body or success false is retried like a failure.
        if (response.isSuccessful && body != null && body.success) {
            withContext(Dispatchers.Main) {
                resultsByName.clear()
                body.data?.results?.forEach { result ->
                    val normalizedName = normalizeName(result.gameName)
                    // Names that normalize to empty are skipped, and when two results share a
                    // normalized name, the later one wins.
                    if (normalizedName.isNotEmpty()) {
                        resultsByName[normalizedName] = result
                    }
                }
                // updateResults clears resultsByName before copying, so it gets a copy.
                gamesAdapter.updateResults(resultsByName.toMap())
            }
        } else if (retryCount < maxRetries) {
            delay(1500L)
            withContext(Dispatchers.Main) { fetchResults(retryCount + 1) }
        }
    } catch (e: Exception) {
        // Thrown errors follow the same bounded retry path as bad responses.
        if (retryCount < maxRetries) {
            delay(1500L)
            withContext(Dispatchers.Main) { fetchResults(retryCount + 1) }
        }
    }
}
