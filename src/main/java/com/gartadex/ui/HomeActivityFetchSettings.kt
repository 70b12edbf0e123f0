/*
 * Fetches settings from the API, saves them through SettingsManager and applies the share link on
 * the main thread. A failed response or a thrown exception waits 1.5 seconds, then hands off on
 * the main thread to one of two retry schedulers while retryCount is below maxRetries.
 */
package com.gartadex.ui

import android.util.Log
import app.background.SettingsManager
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fetchSettingsAttempt(retryCount: Int, maxRetries: Int) {
    try {
        val response = RetrofitClient.apiService.getSettings(emptyMap())
        // An HTTP success whose success flag is not true still takes the retry branch. A null data
        // field ends quietly, with nothing saved and no retry.
        if (response.isSuccessful && response.body()?.success == true) {
            response.body()?.data?.let { s ->
            SettingsManager(this).saveSettings(s)
            Log.d("HomeActivity", "Settings saved: minBid=${s.minBid}, maxBid=${s.maxBid}, minWithdraw=${s.minWithdraw}")
            withContext(Dispatchers.Main) { applyShareLink(s) }
            }
        } else if (retryCount < maxRetries) {
            kotlinx.coroutines.delay(1500)
            withContext(Dispatchers.Main) { scheduleFetchSettingsRetry(retryCount) }
        }
    } catch (e: Exception) {
        Log.e("HomeActivity", "Error fetching settings: ${e.message}")
        if (retryCount < maxRetries) {
            kotlinx.coroutines.delay(1500)
            withContext(Dispatchers.Main) { scheduleFetchSettingsRetryAgain(retryCount) }
        }
    }
}
