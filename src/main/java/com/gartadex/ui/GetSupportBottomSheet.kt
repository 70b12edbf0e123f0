/*
 * Shows a support bottom sheet that displays a contact number and offers rows to dial it or open a
 * WhatsApp chat. show inflates the layout, shows a loading text, then fetches contact details on
 * the IO dispatcher. It falls back from phone to WhatsApp to a default string resource and strips
 * non-digits. It then switches to the main thread to set the displayed number and attach both
 * click listeners. A failed request or an exception leaves both raw values empty, so the fallbacks
 * decide the numbers.
 */
package com.gartadex.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GetSupportBottomSheet {

    /**
     * Removes every non-digit character, so "+91 98765-43210" becomes "919876543210".
     */
    private fun digitsOnly(s: String): String = s.replace(Regex("[^0-9]"), "")

    /** Display formatting: a number already starting with + is kept; 10 digits get +91; otherwise + is prefixed to the digits. */
    private fun formatInternationalDisplay(raw: String): String {
        val t = raw.trim()
        if (t.startsWith("+")) return t
        val d = digitsOnly(t)
        if (d.isEmpty()) return t
        // For example, "98765 43210" gives "+919876543210", and "44 20 7946 0000" gives
        // "+442079460000"; input with no digits comes back trimmed and unchanged.
        return when {
            d.length == 10 -> "+91$d"
            else -> "+$d"
        }
    }

    fun show(activity: AppCompatActivity) {
        val dialog = BottomSheetDialog(activity)
        val root = activity.layoutInflater.inflate(R.layout.bottom_sheet_get_support, null)
        dialog.setContentView(root)

        val tvPhone = root.findViewById<TextView>(R.id.tvSupportPhoneDisplay)
        val rowCall = root.findViewById<View>(R.id.rowSupportCall)
        val rowWa = root.findViewById<View>(R.id.rowSupportWhatsapp)
        tvPhone.text = activity.getString(R.string.support_loading_phone)

        dialog.show()

        // Runs in the activity's lifecycle scope, so the coroutine is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            var phoneRaw = ""
            var whatsappRaw = ""
            try {
                val r = RetrofitClient.apiService.getContact(emptyMap())
                // Raw values are filled only when the HTTP call succeeds and the body itself
                // reports success.
                if (r.isSuccessful && r.body()?.success == true) {
                    val d = r.body()?.data
                    if (d != null) {
                        phoneRaw = d.phone.orEmpty().trim()
                        whatsappRaw = d.whatsapp.orEmpty().trim()
                    }
                }
            } catch (_: Exception) {
                // keep empty; fall back to defaults
            }

            val defaultPhone = activity.getString(R.string.default_contact_phone)
            // Display and dialing prefer the phone number, while WhatsApp prefers its own number;
            // for example, a blank phone with WhatsApp "98765 43210" makes all three use the
            // WhatsApp number.
            val phoneForDisplay = phoneRaw.ifBlank { whatsappRaw }.ifBlank { defaultPhone }
            val phoneForCall = phoneRaw.ifBlank { whatsappRaw }.ifBlank { defaultPhone }
            val phoneForWa = whatsappRaw.ifBlank { phoneRaw }.ifBlank { defaultPhone }

            val telDigits = digitsOnly(phoneForCall)
            val waDigits = digitsOnly(phoneForWa)

            // Listeners are attached only here, so tapping a row before the fetch finishes does
            // nothing.
            withContext(Dispatchers.Main) {
                tvPhone.text = formatInternationalDisplay(phoneForDisplay)
                rowCall.setOnClickListener {
                    dialPhone(telDigits, activity, it)
                }
                rowWa.setOnClickListener {
                    openWhatsapp(waDigits, activity, it)
                }
            }
        }
    }

    private fun dialPhone(digits: String, activity: AppCompatActivity, anchor: View) {
        // This can only be reached when the chosen number, including the default resource, has no
        // digits.
        if (digits.isBlank()) {
            Toast.makeText(activity, R.string.support_phone_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // ACTION_DIAL only prefills the dialer and needs no call permission; if no app handles
            // it, startActivity throws, and the catch below handles that.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openWhatsapp(digits: String, activity: AppCompatActivity, anchor: View) {
        if (digits.isBlank()) {
            Toast.makeText(activity, R.string.support_whatsapp_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val text = activity.getString(R.string.support_whatsapp_prefill)
            // The prefill text is URL-encoded, so spaces and symbols in it stay valid inside the
            // query string.
            val url = "https://wa.me/$digits?text=${Uri.encode(text)}"
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
