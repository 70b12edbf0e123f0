/*
 * Calls fetchSettings again with the retry count raised by one, adding no delay of its own.
 */
package com.gartadex.ui

fun HomeActivity.scheduleFetchSettingsRetry(retryCount: Int) {
    fetchSettings(retryCount + 1)
}
