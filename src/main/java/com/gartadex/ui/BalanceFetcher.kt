/*
 * Fetches the wallet balance for the mobile number and stores it on the activity as a number. It
 * then refreshes the balance label on the main thread, and only when the response reports success.
 */
package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BalanceFetcher(private val mobile: String, private val activity: PannaActivity) {
    suspend fun run() {
        try {
            val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            if (response.isSuccessful && response.body()?.success == true) {
                val str = response.body()?.data?.balance
                // Commas are stripped before parsing, so "1,250.50" becomes 1250.5; a missing or
                // unparseable value becomes 0.0.
                val balance = str?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                activity.currentBalance = balance
                withContext(Dispatchers.Main) {
                    BalanceTextUpdater(activity).run()
                }
            }
        } catch (_: Exception) {
        }
    }
}
