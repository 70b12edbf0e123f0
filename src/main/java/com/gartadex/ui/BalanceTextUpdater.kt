/*
 * Writes the stored balance to the label with no decimals, so 1250.4 shows as "₹1250".
 */
package com.gartadex.ui

internal class BalanceTextUpdater(private val activity: PannaActivity) {
    fun run() {
        activity.tvBalance.text = "₹" + String.format("%.0f", activity.currentBalance)
    }
}
