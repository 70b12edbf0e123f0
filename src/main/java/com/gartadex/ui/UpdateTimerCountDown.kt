/*
 * Counts down to the end of the selected session, rewriting the activity's timer text as HH:MM:SS
 * once per second. When time runs out in the Open session, it switches the activity to Close if
 * that is still available and asks the activity to refresh its buttons and timer; otherwise it
 * closes the screen.
 */
package com.gartadex.ui

import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import com.gartadex.R

class UpdateTimerCountDown(
    millis: Long,
    private val activity: SPDPTPActivity
) : CountDownTimer(millis, 1000) {

    override fun onFinish() {
        activity.tvTimer.text = "00:00:00"
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, R.color.error))
        // This is an exact, case-sensitive match, so any other spelling of Open takes the Close
        // branch.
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

    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops the leftover milliseconds, so 3,725,900 ms becomes 3725 s and is
        // shown as 01:02:05.
        val secondsTotal = millisUntilFinished / 1000
        val hours   = secondsTotal / 3600
        val minutes = (secondsTotal % 3600) / 60
        val seconds = secondsTotal % 60
        activity.tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        // Under 300 seconds, which is five minutes, the timer switches to the error colour.
        val color = if (secondsTotal < 300) R.color.error else R.color.primary
        activity.tvTimer.setTextColor(ContextCompat.getColor(activity, color))
    }
}
