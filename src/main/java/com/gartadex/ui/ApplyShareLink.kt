/*
 * Stores the settings share link on the activity, using an empty string when it is null.
 */
package com.gartadex.ui

import com.gartadex.network.SettingsData

fun HomeActivity.applyShareLink(settings: SettingsData) {
    shareLink = settings.shareLink ?: ""
}
