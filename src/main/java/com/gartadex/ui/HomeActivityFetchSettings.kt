package com.gartadex.ui

import android.content.Context
import android.util.Log
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only a successful response whose body has success == true saves settings. Any other response
 * waits 1500 ms, then retries only while retryCount < maxRetries.
 */
internal suspend fun HomeActivity.fetchSettingsAttempt(retryCount: Int, maxRetries: Int) {
    try {
        val response = RetrofitClient.apiService.getSettings(emptyMap())
        // If success is true but data is null, nothing is saved and no retry happens.
        if (response.isSuccessful && response.body()?.success == true) {
            response.body()?.data?.let { s ->
            val editor = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE).edit()
            // A missing or non-numeric value falls back to its default. For example, "1,000" gives
            // 100.
            editor.putInt("min_deposit", s.minDeposit?.toIntOrNull() ?: 100)
            editor.putInt("max_deposit", s.maxDeposit?.toIntOrNull() ?: 50000)
            editor.putInt("min_withdraw", s.minWithdraw?.toIntOrNull() ?: 500)
            editor.putInt("max_withdraw", s.maxWithdraw?.toIntOrNull() ?: 50000)
            editor.putInt("min_transfer", s.minTransfer?.toIntOrNull() ?: 100)
            editor.putInt("max_transfer", s.maxTransfer?.toIntOrNull() ?: 10000)
            editor.putInt("min_bid", s.minBid?.toIntOrNull() ?: 10)
            editor.putInt("max_bid", s.maxBid?.toIntOrNull() ?: 10000)
            editor.putInt("welcome_bonus", s.welcomeBonus?.toIntOrNull() ?: 0)
            editor.putString("withdraw_open_time", s.withdrawOpenTime ?: "09:00")
            editor.putString("withdraw_close_time", s.withdrawCloseTime ?: "18:00")
            editor.putString("share_link", s.shareLink ?: "")
            editor.putString("website", s.website ?: "")
            editor.putLong("last_fetch_time", System.currentTimeMillis())
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            editor.apply()
            Log.d("HomeActivity", "Settings saved: minBid=${s.minBid}, maxBid=${s.maxBid}, minWithdraw=${s.minWithdraw}")
            // Switches to Main because applyShareLink touches views.
            withContext(Dispatchers.Main) { applyShareLink(s) }
            }
        } else if (retryCount < maxRetries) {
            kotlinx.coroutines.delay(1500)
            withContext(Dispatchers.Main) { scheduleFetchSettingsRetry(retryCount) }
        }
    } catch (e: Exception) {
        Log.e("HomeActivity", "Error fetching settings: ${e.message}")
        // Exceptions are logged, and the follow-up runs after 1500 ms only while retryCount <
        // maxRetries.
        if (retryCount < maxRetries) {
            kotlinx.coroutines.delay(1500)
            withContext(Dispatchers.Main) { scheduleFetchSettingsRetryAgain(retryCount) }
        }
    }
}
