/*
 * Fetches the wallet balance for a mobile number and, only on a successful response, stores it in
 * currentBalance and updates the balance label on the main thread; failures leave it unchanged.
 */
package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SPDPTPActivity.fetchBalanceFromServer(mobile: String) {
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (response.isSuccessful && response.body()?.success == true) {
            val balanceStr = response.body()?.data?.balance?.replace(",", "")
            // "1,250" parses as 1250.0; a missing or unparseable value sets 0.0.
            currentBalance = balanceStr?.toDoubleOrNull() ?: 0.0
            withContext(Dispatchers.Main) {
                tvBalance.text = "₹" + String.format("%.0f", currentBalance)
                updateDisplay()
            }
        }
    } catch (_: Exception) { /* balance stays unchanged */ }
}
