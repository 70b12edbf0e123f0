package com.gartadex.ui

import com.gartadex.network.ContactResponse
import retrofit2.Response

/**
 * Applies the contact payload of a successful response to the activity's contact fields
 * and refreshes the marquee. Does nothing when the body or its data is missing.
 */
internal class ContactInfoApply(
    private val response: Response<ContactResponse>,
    private val activity: HomeActivity,
) {
    fun run() {
        val body = response.body() ?: return
        val data = body.data ?: return
        activity.whatsappNumber = data.whatsapp ?: ""
        // Phone falls back to the WhatsApp number assigned just above, so that assignment must
        // stay first. If both are missing, phone is empty.
        activity.phoneNumber = data.phone ?: activity.whatsappNumber
        activity.telegramLink = data.telegram ?: ""
        activity.noticeBoardText = data.noticeBoard ?: ""
        activity.updateMarquee()
    }
}
