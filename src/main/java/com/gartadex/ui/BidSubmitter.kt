/*
 * Checks the wallet against the bid total, then places each bid in turn and reports the outcome on
 * the main thread through one of three handlers. Network calls run on the caller's coroutine
 * context, while every change to the activity's views and bid list is switched to
 * Dispatchers.Main. Any thrown exception, including one from a later bid after earlier ones
 * succeeded, goes to BidErrorHandler.
 */
package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BidSubmitter(
    private val mobile: String,
    private val totalPoints: Double,
    private val bids: List<PanaBid>,
    private val activity: PannaActivity,
) {
    suspend fun run() {
        try {
            val walletResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            var available = 0.0
            if (walletResp.isSuccessful && walletResp.body()?.success == true) {
                // A failed or unsuccessful wallet response leaves available at 0.0, so any
                // positive total is then refused.
                available =
                    walletResp.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            }
            // Example: with available 100.0 and totalPoints 150.0, the run stops here before any
            // bid is sent.
            if (available < totalPoints) {
                withContext(Dispatchers.Main) {
                    InsufficientBalanceNotifier(activity, available).run()
                }
                return
            }

            // Bids are placed one by one; the first failure stops the rest. Each placed bid leaves
            // the screen's list at once, so another try sends only the rest.
            var failed: String? = null
            for (bid in bids) {
                val request: MutableMap<String, Any> =
                    mutableMapOf(
                        "mobile" to mobile,
                        "game_name" to activity.gameName,
                        "game_type" to activity.gtype.toString(),
                        "amount" to bid.points,
                        "session" to bid.session.lowercase()
                    )
                // Only "Open", in any letter case, picks open_panna; every other session name
                // sends the number as close_panna.
                val pannaKey = if (bid.session.equals("Open", ignoreCase = true)) "open_panna" else "close_panna"
                request[pannaKey] = bid.pana
                val response = RetrofitClient.apiService.placeBid(request)
                val (success, message) = activity.parseResult(response)
                if (!success) {
                    failed = message ?: "Failed to place bid"
                    break
                }
                withContext(Dispatchers.Main) { activity.bids.remove(bid); activity.bidsAdapter.notifyDataSetChanged(); activity.updateDisplay() }
            }

            // failed is still null here only if every bid in the list succeeded.
            withContext(Dispatchers.Main) {
                BidResultHandler(activity, failed).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { BidErrorHandler(activity, e).run() }
        }
    }
}
