/*
 * Restores the submit button after bid submission, then closes the screen on full success, or
 * reports the partial or total failure and reloads used digits.
 */
package com.gartadex.ui

import com.gartadex.R

internal fun SPDPTPActivity.onBidsSubmitted(error: String?, successCount: Int) {
    btnSubmit.isEnabled = true
    btnSubmit.text = getString(R.string.bet_submit_bids)

    if (error == null) {
        showToast("$successCount bids placed successfully!")
        finish()
    } else {
        if (successCount > 0) showToast("$successCount bids placed. Error: $error")
        else showToast(error)
        // Refresh used digits after a failed submission
        fetchUsedDigitsFromServer()
    }
}
