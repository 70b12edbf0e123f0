/*
 * Re-enables the submit button and tells the user the fetched balance was below the bid total,
 * showing it with two decimals, such as "₹45.50".
 */
package com.gartadex.ui

import com.gartadex.R

internal class InsufficientBalanceNotifier(
    private val activity: PannaActivity,
    private val available: Double,
) {
    fun run() {
        activity.btnSubmit.isEnabled = true
        activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
        activity.showToast("Insufficient balance. Available: ₹" + String.format("%.2f", available))
    }
}
