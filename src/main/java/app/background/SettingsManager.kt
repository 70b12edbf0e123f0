package app.background

import android.content.Context
import android.content.SharedPreferences
import com.gartadex.network.SettingsData

/**
 * Server settings kept in "app_settings_prefs", with the bid limits read from them.
 */
class SettingsManager(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)

    class BidValidation(val isValid: Boolean, val message: String)

    /** Fetches the settings from the server and saves them; on failure the saved ones stay. */
    suspend fun load() {
        SettingsFetchTask(this).run()
    }

    fun saveSettings(s: SettingsData) {
        val editor = prefs.edit()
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
    }

    fun getMinBid(): Int = prefs.getInt("min_bid", 10)

    fun getMaxBid(): Int = prefs.getInt("max_bid", 10000)

    /** Both limits are inclusive: with the defaults, 10 and 10000 pass, 9 and 10001 do not. */
    fun validateBidAmount(points: Int): BidValidation {
        val minBid = getMinBid()
        val maxBid = getMaxBid()
        return when {
            points < minBid -> BidValidation(false, "Minimum bid is $minBid")
            points > maxBid -> BidValidation(false, "Maximum bid is $maxBid")
            else -> BidValidation(true, "")
        }
    }
}
