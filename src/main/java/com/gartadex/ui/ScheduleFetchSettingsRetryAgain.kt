/*
 * Asks fetchSettings for another attempt, passing retryCount plus one, with no wait here.
 */
package com.gartadex.ui

fun HomeActivity.scheduleFetchSettingsRetryAgain(retryCount: Int) {
    fetchSettings(retryCount + 1)
}
