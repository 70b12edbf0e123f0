package com.gartadex.ui

import com.gartadex.R
import kotlin.jvm.internal.Ref

internal class BidResultHandler(
    private val activity: PannaActivity,
    private val failed: Ref.ObjectRef<String?>,
) {
    fun run() {
        activity.btnSubmit.isEnabled = true
        activity.btnSubmit.text = activity.getString(R.string.bet_submit_bids)
        val message = failed.element
        // A null message means every bid succeeded, so the screen closes; otherwise it stays open
        // with the button re-enabled.
        if (message == null) {
            activity.showToast(activity.getString(R.string.bet_placed_success))
            activity.finish()
        } else {
            activity.showToast(message)
        }
    }
}
