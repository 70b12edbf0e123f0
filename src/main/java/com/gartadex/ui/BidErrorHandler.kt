/*
 * When bid placement throws, re-enables the submit button, restores its label and shows the
 * exception message.
 */
package com.gartadex.ui

import com.gartadex.R

internal class BidErrorHandler(
    private val activity: PannaActivity,
    private val error: Exception,
) {
    fun run() {
        activity.btnSubmit.isEnabled = true
        activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
        activity.showToast("Error: ${error.message}")
    }
}
