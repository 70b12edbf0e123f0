/*
 * Shows and edits a user's bank account and three wallet numbers inside the page shell from
 * BasePageActivity. onCreate inflates the form into contentContainer, then loads saved details
 * keyed by the mobile number from PrefManager; a good load fills the text fields and the three
 * in-memory wallet numbers. Wallet cards open a dialog that changes only those in-memory numbers
 * and their labels, and nothing reaches the server until Save, which validates the form, posts it,
 * and reloads on success. A loading overlay covers each request.
 */
package com.gartadex.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gartadex.R
import app.background.PrefManager
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BankDetailsActivity : BasePageActivity() {

    override val drawerMenuId: Int = R.id.nav_bank
    override val bottomMenuId: Int = R.id.bottom_wallet

    /**
     * Trims before adding the rupee sign, so " 120 " shows as "₹120".
     */
    override fun formatToolbarBalance(value: String): String = "₹${value.trim()}"
    private lateinit var prefManager: PrefManager

    lateinit var etHolder: EditText
    lateinit var etAccount: EditText
    lateinit var etIfsc: EditText
    lateinit var etBank: EditText
    lateinit var btnSave: Button
    /**
     * Nullable and read with a safe call, so setLoading does nothing if the overlay view was not
     * found.
     */
    private var loadingOverlay: FrameLayout? = null
    lateinit var tvPaytmValue: TextView
    lateinit var tvPhonePeValue: TextView
    lateinit var tvGpayValue: TextView

    // Null until loaded or edited: an unknown number is left out of the save, so the stored one stays.
    var paytmNumber: String? = null
    var phonepeNumber: String? = null
    var gpayNumber: String? = null

    override fun pageTitleRes(): Int = R.string.funds_menu_bank_details

    override fun initialBottomSelection(): Int? = null

    /**
     * Gives the toolbar a white background and primary-colored title, hides the notification
     * container and rebuilds the wallet bar as a filled pill with the balance text first and the
     * icon second.
     */
    override fun configureToolbarForPage() {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val white = ContextCompat.getColor(this, R.color.white)
        (toolbar.parent as? View)?.setBackgroundColor(white)
        toolbar.setTitleTextColor(primary)
        findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE
        val walletBar = findViewById<LinearLayout>(R.id.walletBar)
        val walletText = findViewById<TextView>(R.id.tvWalletBalance)
        // The icon is taken as the bar's first child before the bar is emptied; if any of the
        // three views is missing or not of the expected type, the bar is left as laid out.
        val walletIcon = walletBar?.getChildAt(0) as? ImageView
        if (walletBar != null && walletText != null && walletIcon != null) {
            // Both views are detached here because addView throws when a view still has a parent.
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))
            walletText.setTextColor(white)
            walletBar.addView(
                walletText,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(10)
                }
            )
            walletIcon.setBackgroundResource(R.drawable.circle_white_filled)
            walletIcon.setImageResource(R.drawable.ic_wallet)
            walletIcon.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
            walletIcon.setPadding(dp(7), dp(7), dp(7), dp(7))
            walletIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            walletBar.addView(walletIcon, LinearLayout.LayoutParams(dp(32), dp(32)))
        }
        applyDrawerIconColor(primary)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))

        // Must be set before fetchBankDetails, which reads the stored mobile from it.
        prefManager = PrefManager(this)

        // Runs before the fetch because the fetch callback writes into the view fields that
        // setupUI assigns.
        setupUI()
        fetchBankDetails()
    }

    // ================= FETCH =================

    fun fetchBankDetails() {
        // With no stored mobile, no request is made and the overlay is never shown.
        val mobile = prefManager.getMobile() ?: return
        setLoading(true)

        // Tied to the activity lifecycle, so the request is cancelled when the activity is
        // destroyed; view updates switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = mapOf(
                    "mobile" to mobile,
                    "action" to "get"
                )

                val response = RetrofitClient.apiService.getBankDetails(request)

                withContext(Dispatchers.Main) {
                    setLoading(false)
                    // Only a successful HTTP response whose body has success true and non-null
                    // data fills the form; any other outcome just hides the overlay and leaves the
                    // fields as they were.
                    if (response.isSuccessful && response.body()?.success == true && response.body()?.data != null) {
                        val data = response.body()?.data!!
                        etHolder.setText(data.accountHolder ?: "")
                        etAccount.setText(data.accountNumber ?: "")
                        etIfsc.setText(data.ifsc ?: "")
                        etBank.setText(data.bankName ?: "")
                        // A missing wallet number becomes "" rather than null, so after any good
                        // load every wallet key is included in the next save, with "" for none.
                        paytmNumber = data.paytm?.trim().orEmpty()
                        phonepeNumber = data.phonepe?.trim().orEmpty()
                        gpayNumber = data.gpay?.trim().orEmpty()
                        tvPaytmValue.text = displayPaymentLine(paytmNumber)
                        tvPhonePeValue.text = displayPaymentLine(phonepeNumber)
                        tvGpayValue.text = displayPaymentLine(gpayNumber)
                    }
                }

            } catch (e: Exception) {
                // Any exception only hides the overlay; no message is shown.
                withContext(Dispatchers.Main) { 
                    setLoading(false)
                }
            }
        }
    }

    // ================= SAVE =================

    private fun saveBankDetails() {
        // With no stored mobile, the save returns silently without validating.
        val mobile = prefManager.getMobile() ?: return

        val accountHolder = etHolder.text?.toString()?.trim() ?: ""
        val accountNumber = etAccount.text?.toString()?.trim() ?: ""
        // Uppercased before the checks and the request, so "sbin0001234" is sent as "SBIN0001234".
        val ifsc = (etIfsc.text?.toString()?.trim() ?: "").uppercase()
        val bankName = etBank.text?.toString()?.trim() ?: ""

        // Checks run in this order and stop at the first failure, which marks and focuses that
        // field; bank name may be empty.
        if (accountHolder.isEmpty()) {
            etHolder.error = "Account holder name is required"
            etHolder.requestFocus()
            return
        }

        if (accountNumber.isEmpty()) {
            etAccount.error = "Account number is required"
            etAccount.requestFocus()
            return
        }

        if (ifsc.isEmpty()) {
            etIfsc.error = "IFSC code is required"
            etIfsc.requestFocus()
            return
        }

        // Only the length is checked, not which characters are used.
        if (ifsc.length != 11) {
            etIfsc.error = "IFSC code must be 11 characters"
            etIfsc.requestFocus()
            return
        }

        setLoading(true)
        // Disabled so a second tap cannot start another save while one is running; every outcome
        // below enables it again.
        btnSave.isEnabled = false

        // Unlike the fetch, this scope is not tied to the activity, so the request keeps running
        // after the activity is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Wallet numbers come from the in-memory fields set by the load or the edit dialog,
                // so dialog edits reach the server only through this request. Each known one is
                // sent under several key names with the same value, and branch is always empty.
                val request = listOf(
                    "mobile" to mobile,
                    "action" to "update",
                    "account_holder" to accountHolder,
                    "account_number" to accountNumber,
                    "ifsc" to ifsc,
                    "bank_name" to bankName,
                    "branch" to "",
                    "phonepe" to phonepeNumber,
                    "phone_pe" to phonepeNumber,
                    "gpay" to gpayNumber,
                    "google_pay" to gpayNumber,
                    "googlepay" to gpayNumber,
                    "paytm" to paytmNumber,
                    "paytm_no" to paytmNumber
                ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

                val response = RetrofitClient.apiService.saveBankDetails(request)

                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true

                    if (response.isSuccessful && response.body()?.success == true) {
                        showToast("Bank details saved successfully")
                        // Reloading replaces the form and the wallet numbers with what the server
                        // now holds.
                        fetchBankDetails()
                    } else {
                        // A non-2xx response usually has no parsed body, so this falls back to the
                        // default text.
                        val msg = response.body()?.message ?: "Failed to save bank details"
                        showToast(msg)
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true
                    // If the exception has no message, the toast reads "Network error: null".
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * Selects which number, label and text view the edit dialog reads and writes.
     */
    enum class PaymentField {
        PAYTM,
        PHONEPE,
        GPAY
    }

    private fun showEditPaymentDialog(field: PaymentField) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_payment_number, null)
        val dialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogPaymentTitle)
        val dialogInput = dialogView.findViewById<EditText>(R.id.etDialogPaymentNumber)
        val dialogClose = dialogView.findViewById<ImageButton>(R.id.btnDialogPaymentClose)
        val dialogUpdate = dialogView.findViewById<Button>(R.id.btnDialogPaymentUpdate)

        // The value is null until a load succeeds, so the input then starts empty.
        val (label, value) = when (field) {
            PaymentField.PAYTM -> "Paytm" to paytmNumber
            PaymentField.PHONEPE -> "PhonePe" to phonepeNumber
            PaymentField.GPAY -> "Google Pay" to gpayNumber
        }

        dialogInput.setText(value)
        dialogInput.hint = "$label Number"
        // A null or blank value gives the "Add" title, e.g. "Add Paytm Number"; otherwise "Edit".
        dialogTitle.text = if (value.isNullOrBlank()) "Add $label Number" else "Edit $label Number"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // A transparent window background lets the inflated layout's own background show without
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogClose.setOnClickListener { dialog.dismiss() }

        dialogUpdate.setOnClickListener {
            // The trimmed input is stored even when empty, with no format check; an empty value is
            // then sent on save as "" rather than left out, and the card shows "Not Added".
            val newValue = dialogInput.text?.toString()?.trim() ?: ""
            when (field) {
                PaymentField.PAYTM -> {
                    paytmNumber = newValue
                    tvPaytmValue.text = displayPaymentLine(newValue)
                }
                PaymentField.PHONEPE -> {
                    phonepeNumber = newValue
                    tvPhonePeValue.text = displayPaymentLine(newValue)
                }
                PaymentField.GPAY -> {
                    gpayNumber = newValue
                    tvGpayValue.text = displayPaymentLine(newValue)
                }
            }

            dialog.dismiss()
        }

        dialog.show()
        // Sets the width to 88% of the screen, e.g. 1080 px gives 950 px after truncation, with
        // height fitted to the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun displayPaymentLine(value: String?): String {
        // Null, empty and whitespace-only values all display as "Not Added".
        return if (value.isNullOrBlank()) "Not Added" else value
    }

    /**
     * Truncates toward zero: at density 2.75, dp(10) is 27.5 and becomes 27.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun setLoading(show: Boolean) {
        loadingOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ================= UI =================

    private fun setupUI() {
        // Without a content container nothing is inflated and the view fields stay unassigned.
        val container = contentContainer ?: return
        // Inflated with the container as parent but not attached, so the container supplies the
        // layout params before the explicit addView.
        val inner = LayoutInflater.from(this).inflate(
            R.layout.activity_bank_details,
            container,
            false
        )
        container.addView(inner)
        etHolder = inner.findViewById(R.id.etAccountHolder)
        etAccount = inner.findViewById(R.id.etAccountNumber)
        etIfsc = inner.findViewById(R.id.etIfsc)
        etBank = inner.findViewById(R.id.etBankName)
        btnSave = inner.findViewById(R.id.btnSaveBank)
        loadingOverlay = inner.findViewById(R.id.loadingOverlay)
        tvPaytmValue = inner.findViewById(R.id.tvPaytmValue)
        tvPhonePeValue = inner.findViewById(R.id.tvPhonePeValue)
        tvGpayValue = inner.findViewById(R.id.tvGpayValue)

        inner.findViewById<View>(R.id.cardPaytm).setOnClickListener {
            showEditPaymentDialog(PaymentField.PAYTM)
        }
        inner.findViewById<View>(R.id.cardPhonePe).setOnClickListener {
            showEditPaymentDialog(PaymentField.PHONEPE)
        }
        inner.findViewById<View>(R.id.cardGpay).setOnClickListener {
            showEditPaymentDialog(PaymentField.GPAY)
        }

        btnSave.setOnClickListener {
                saveBankDetails()
        }
    }

}
