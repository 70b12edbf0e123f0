package com.gartadex.ui

/**
 * Passes onDone through unchanged and raises the count, so 2 becomes 3.
 */
private fun HomeActivity.retryFetchWallet(onDone: (() -> Unit)?, retryCount: Int) {
    fetchWallet(onDone, retryCount + 1)
}
