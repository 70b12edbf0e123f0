/*
 * Restores the submit button and shows the exception message as a toast.
 */
package com.gartadex.ui

import com.gartadex.R

internal fun SPDPTPActivity.showBidSubmitError(e: Exception) {
    btnSubmit.isEnabled = true
    btnSubmit.text = getString(R.string.bet_submit_bids)
    showToast("Error: ${e.message}")
}
