/*
 * Fetches settings from the API and hands them to the settings manager to store. run returns true
 * only when the response is successful, its body reports success and it carries non-null data; any
 * other outcome, including a thrown exception, returns false.
 */
package app.background

import android.util.Log
import com.gartadex.network.RetrofitClient

internal class SettingsFetchTask(private val settingsManager: SettingsManager) {
    suspend fun run(): Boolean {
        return try {
            Log.d("SettingsManager", "Fetching fresh settings from API...")
            val response = RetrofitClient.apiService.getSettings(emptyMap())
            if (response.isSuccessful && response.body()?.success == true) {
                val settings = response.body()?.data
                if (settings != null) {
                    settingsManager.saveSettings(settings)
                    Log.d(
                        "SettingsManager",
                        "Settings saved: minBid=${settingsManager.getMinBid()}, maxBid=${settingsManager.getMaxBid()}, minWithdraw=${settingsManager.prefs.getInt("min_withdraw", 500)}",
                    )
                    true
                } else {
                    // A successful reply with no data returns false without logging.
                    false
                }
            } else {
                Log.e("SettingsManager", "API failed: ${response.message()}")
                false
            }
        } catch (e: Exception) {
            Log.e("SettingsManager", "Error fetching settings: ${e.message}")
            false
        }
    }
}
