package com.gartadex.ui

import com.gartadex.R

/**
 * Re-enables the submit button and reports the available balance.
 */
internal fun SPDPTPActivity.showInsufficientBalance(available: Double) {
    btnSubmit.isEnabled = true
    btnSubmit.text = getString(R.string.bet_submit_bids)
    // Two decimals here, unlike the balance label, so 12.5 shows as 12.50.
    showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
}
