/*
 * Shows a withdrawal form inside the base page's content container and sends a withdrawal request
 * after checking it locally. On creation, the limits text is filled from settings and the payout
 * choices from the user's saved bank details. The available balance arrives through the
 * renderBalance override and is kept for the submit check. Each payout radio button's id is its
 * 1-based position in payouts, which is how submit maps the checked button back to a method and
 * number. The minimum, maximum and hours in settings are read again at submit time, so the checks
 * use the same defaults as the limits text.
 */
package com.gartadex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import app.background.SettingsManager
import app.compat.DateFormatterCompat
import app.compat.TimeFormatterCompat
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalTime
import java.util.Locale

/**
 * Requests a withdrawal of an amount within min_withdraw..max_withdraw, during the withdraw hours
 * from settings, to the bank account or a wallet number saved in bank details.
 */
class WithdrawFundsActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager
    private lateinit var etAmount: EditText
    private lateinit var tvLimits: TextView
    private lateinit var tvAvailable: TextView
    private lateinit var rgPayout: RadioGroup
    private lateinit var btnSubmit: Button

    /**
     * Stays 0.0 until renderBalance parses a balance, so before that any positive amount fails the
     * insufficient-balance check.
     */
    private var availableBalance = 0.0
    // Payout choices from bank details: method key to account or wallet number.
    private val payouts = mutableListOf<Pair<String, String>>()

    override fun pageTitleRes(): Int = R.string.withdraw_title
    override val drawerMenuId: Int = R.id.nav_wallet
    override val bottomMenuId: Int = R.id.bottom_wallet
    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)
        // Without a content container nothing is inflated, no listener is set and no loading
        // starts.
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_withdraw_funds, container, false)
        container.addView(view)
        etAmount = view.findViewById(R.id.etWithdrawAmount)
        tvLimits = view.findViewById(R.id.tvWithdrawLimits)
        tvAvailable = view.findViewById(R.id.tvWithdrawAvailable)
        rgPayout = view.findViewById(R.id.rgWithdrawPayout)
        btnSubmit = view.findViewById(R.id.btnSubmitWithdraw)
        btnSubmit.setOnClickListener { submit() }
        loadSettings()
        fetchPayouts()
    }

    /**
     * Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.5; a null or
     * unparseable balance counts as 0.0.
     */
    override fun renderBalance(balance: String?) {
        super.renderBalance(balance)
        availableBalance = balance?.replace(",", "")?.trim()?.toDoubleOrNull() ?: 0.0
        tvAvailable.text = getString(R.string.withdraw_available_fmt, (balance ?: "0").trim())
    }

    /**
     * Runs on the main-thread lifecycle scope, so the text is set right after settings finish
     * loading; missing keys fall back to 500, 50000, 09:00 and 18:00.
     */
    private fun loadSettings() {
        lifecycleScope.launch {
            settingsManager.load()
            val p = settingsManager.prefs
            tvLimits.text = getString(
                R.string.withdraw_limits_fmt,
                p.getInt("min_withdraw", 500), p.getInt("max_withdraw", 50000),
                p.getString("withdraw_open_time", "09:00"), p.getString("withdraw_close_time", "18:00")
            )
        }
    }

    /**
     * Any failure, whether HTTP, the server flag or an exception, leaves the current payout list
     * and radio buttons untouched.
     */
    private fun fetchPayouts() {
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getBankDetails(mapOf("mobile" to mobile, "action" to "get"))
                val data = response.body()?.data
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true && data != null) {
                        payouts.clear()
                        // Choices are added in a fixed order, bank account first and then the
                        // three wallet fields, skipping blank or missing numbers, so the bank
                        // account gets id 1 whenever it is present.
                        data.accountNumber?.takeIf { it.isNotBlank() }?.let { payouts += "bank" to it }
                        data.paytm?.takeIf { it.isNotBlank() }?.let { payouts += "paytm" to it }
                        data.phonepe?.takeIf { it.isNotBlank() }?.let { payouts += "phonepe" to it }
                        data.gpay?.takeIf { it.isNotBlank() }?.let { payouts += "gpay" to it }
                        rgPayout.removeAllViews()
                        payouts.forEachIndexed { i, (method, number) ->
                            rgPayout.addView(RadioButton(this@WithdrawFundsActivity).apply {
                                // Ids start at 1 because submit subtracts 1; with nothing checked,
                                // checkedRadioButtonId is -1, the index is -2, and getOrNull gives
                                // null.
                                id = i + 1
                                text = getString(R.string.withdraw_payout_fmt, method.uppercase(Locale.ENGLISH), number)
                            })
                        }
                        // Preselects the first choice so a user with any saved payout never hits
                        // the no-payout refusal by default.
                        if (payouts.isNotEmpty()) rgPayout.check(1)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Whole amounts only: "100.5" fails toIntOrNull and gets the invalid-amount message. The
     * request sends the trimmed text, not the parsed Int.
     */
    private fun submit() {
        val mobile = prefManager.getMobile() ?: return
        val text = etAmount.text.toString().trim()
        val amount = text.toIntOrNull()
        val p = settingsManager.prefs
        val min = p.getInt("min_withdraw", 500)
        val max = p.getInt("max_withdraw", 50000)
        val payout = payouts.getOrNull(rgPayout.checkedRadioButtonId - 1)
        val open = p.getString("withdraw_open_time", "09:00")
        val close = p.getString("withdraw_close_time", "18:00")
        // The first failing rule wins. For example, with min 500, an amount of 300 gets the
        // minimum message even if the balance is low, the hours are over, or no payout is chosen.
        val error = when {
            text.isEmpty() -> getString(R.string.withdraw_enter_amount)
            amount == null || amount <= 0 -> getString(R.string.withdraw_invalid_amount)
            amount < min -> getString(R.string.withdraw_min_fmt, min)
            amount > max -> getString(R.string.withdraw_max_fmt, max)
            amount > availableBalance -> getString(R.string.withdraw_insufficient)
            !isWithinHours(open, close) -> getString(R.string.withdraw_closed_fmt, open, close)
            payout == null -> getString(R.string.withdraw_no_bank)
            else -> null
        }
        if (error != null) {
            showToast(error)
            return
        }
        // Disabling the button blocks a second request while one is in flight; both the success
        // path and the failure path enable it again.
        btnSubmit.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.requestWithdrawal(
                    mapOf("mobile" to mobile, "amount" to text, "payout_method" to payout!!.first, "payout_number" to payout.second)
                )
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        showToast(body.message ?: getString(R.string.withdraw_requested))
                        etAmount.setText("")
                        // After a successful request the amount field is cleared and the page
                        // refresh runs, just as a pull would.
                        onPullToRefresh()
                    } else {
                        showToast(body?.message ?: getString(R.string.withdraw_failed))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    showToast(getString(R.string.withdraw_failed))
                }
            }
        }
    }

    /** Open and close as "HH:mm" or "h:mm a"; a window past midnight (22:00 to 02:00) is allowed. */
    private fun isWithinHours(open: String?, close: String?): Boolean {
        val from = parseTime(open) ?: return true
        val to = parseTime(close) ?: return true
        val now = LocalTime.now()
        return if (from <= to) now >= from && now < to else now >= from || now < to
    }

    /**
     * Tries the hour-minute formatter, then the am/pm one, on the trimmed upper-cased value, so
     * "9:30 pm" is read as 21:30. A null value makes LocalTime.parse throw, and the catch turns
     * that into null, as it does when both formats fail.
     */
    private fun parseTime(value: String?): LocalTime? = listOf(
        DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH), TimeFormatterCompat.amPmFormatter(Locale.ENGLISH)
    ).firstNotNullOfOrNull { formatter ->
        try {
            LocalTime.parse(value?.trim()?.uppercase(Locale.ENGLISH), formatter)
        } catch (_: Exception) {
            null
        }
    }
}
