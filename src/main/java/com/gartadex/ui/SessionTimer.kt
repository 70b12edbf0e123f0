/*
 * Counts down the current session in one-second ticks, showing the time left as hours, minutes and
 * seconds on the activity's timer label. When the count ends, an Open session is marked
 * unavailable. The screen then moves to Close if that session is still available, or closes
 * otherwise. When any other session ends, the screen closes.
 */
package com.gartadex.ui

import androidx.core.content.ContextCompat
import com.gartadex.R

internal class SessionTimer(
    millis: Long,
    private val activity: PannaActivity,
) : android.os.CountDownTimer(millis, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val total = millisUntilFinished / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        activity.tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
        // With under 300 seconds left the text turns to the error colour; for example, 3725000 ms
        // is 3725 seconds and shows 01:02:05 in the primary colour.
        val colorRes = if (total < 300) R.color.error else R.color.primary
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, colorRes))
    }
    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, R.color.error))
        if (activity.selectedSession == "Open") {
            activity.isOpenSessionAvailable = false
            if (activity.isCloseSessionAvailable) {
                activity.selectedSession = "Close"
                activity.updateSessionButtons()
                activity.updateTimer()
                activity.showToast(activity.getString(R.string.session_open_switched))
            } else {
                activity.showToast(activity.getString(R.string.market_fully_closed))
                activity.finish()
            }
        } else {
            activity.isCloseSessionAvailable = false
            activity.showToast("Close session closed! Market is now fully closed.")
            activity.finish()
        }
    }
}
