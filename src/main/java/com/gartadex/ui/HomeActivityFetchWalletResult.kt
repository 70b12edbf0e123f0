/*
 * Shows the wallet balance, or "0" when data or balance is missing, on screen and in the drawer,
 * then runs the callback.
 */
package com.gartadex.ui

import com.gartadex.network.WalletResponse

internal fun HomeActivity.applyWalletResponse(body: WalletResponse, onDone: (() -> Unit)?) {
    val balance = body.data?.balance ?: "0"
    tvWalletBalance.text = formatRupee(balance)
    updateDrawerBalance(balance)
    onDone?.invoke()
}
