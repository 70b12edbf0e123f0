package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the bid-submission network call for [SPDPTPActivity].
 */
suspend fun SPDPTPActivity.submitBids(mobile: String, totalPoints: Long, pointsInt: Int, panas: List<PanaWithType>) {
    try {
        // 1. Check wallet balance
        val walletResp = RetrofitClient.apiService
            .getWalletBalance(mapOf("mobile" to mobile))
        val currentBalance = if (walletResp.isSuccessful && walletResp.body()?.success == true) {
            // Commas are stripped before parsing, so "1,250.50" becomes 1250.5; an unparsable or
            // missing balance, like a failed response, counts as 0.0.
            walletResp.body()?.data?.balance
                ?.replace(",", "")
                ?.toDoubleOrNull() ?: 0.0
        } else {
            0.0
        }

        // The balance is checked once against the total for all panas; the loop does not recheck
        // it before each bid.
        if (currentBalance < totalPoints) {
            withContext(Dispatchers.Main) { showInsufficientBalance(currentBalance) }
            return
        }

        // 2. Place bids (loop), stopping at the first failure
        var successCount  = 0
        var errorMessage: String? = null

        for (panInfo in panas) {
            val bidData = mutableMapOf<String, Any>(
                "mobile"    to mobile,
                "game_name" to gameName,
                "game_type" to panInfo.type.toString(),
                "amount"    to pointsInt.toDouble(),
                "session"   to selectedSession.lowercase()
            )

            if (selectedSession.equals("Open", ignoreCase = true)) bidData["open_panna"]  = panInfo.pana
            else                                                   bidData["close_panna"] = panInfo.pana

            val (success, message) = parseResult(RetrofitClient.apiService.placeBid(bidData))
            // Bids already placed stay placed; successCount tells the result screen how many went
            // through before the failure, and each placed pana leaves the chips, so another try
            // sends only the rest.
            if (!success) {
                errorMessage = message ?: "Failed to place bid"
                break
            }
            successCount++
            withContext(Dispatchers.Main) { removePana(panInfo) }
        }

        // 3. Show result
        withContext(Dispatchers.Main) { onBidsSubmitted(errorMessage, successCount) }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showBidSubmitError(e) }
    }
}
