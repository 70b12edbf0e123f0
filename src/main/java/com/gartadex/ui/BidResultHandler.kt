/*
 * Ends a submission run on the main thread by re-enabling and relabelling the button; a null
 * failure message means every bid went through, so the screen closes after a success toast.
 */
package com.gartadex.ui

import com.gartadex.R

internal class BidResultHandler(
    private val activity: PannaActivity,
    private val failed: String?,
) {
    fun run() {
        activity.btnSubmit.isEnabled = true
        activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
        if (failed == null) {
            activity.showToast(activity.getString(R.string.bet_placed_success))
            activity.finish()
        } else {
            activity.showToast(failed)
        }
    }
}
