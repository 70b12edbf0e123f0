/*
 * Runs the deposit screen: it validates an amount, opens a UPI app through a payment deep link,
 * reads the app's result and reports the deposit to the server. onCreate registers the result
 * launcher, builds the page and starts the settings and contact loads that fill deposit limits,
 * payee VPA and support phone. Submit checks limits, startUpiFlow stores lastTxnRef and
 * pendingAmount, and launchUpiIntent starts the payment. handleUpiResponse then sorts the result
 * into finalizeDepositOnServer, a toast or a confirm dialog. Coroutines run on lifecycleScope,
 * with network calls moved to the IO dispatcher.
 */
package com.gartadex.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.background.PrefManager
import app.background.SettingsManager
import com.gartadex.R
import com.gartadex.network.ContactResponse
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Deposit screen: profile card, quick amounts, WhatsApp support row and submit button.
 * Payment opens an installed UPI app via a UPI deep link, preferring the package of the selected app.
 */
class AddFundsActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager
    /**
     * Set while the Chat tab's handler sets selectedItemId itself, so the listener call this
     * causes returns at once; a posted task clears it.
     */
    private var suppressBottomNavAddFunds = false

    // Deposit UI fields
    private var tvAvailableBalanceCard: TextView? = null

    // Pending transaction for the deposit API
    private var lastTxnRef: String? = null
    /**
     * True only while a deposit post is running; finalizeDepositOnServer skips new posts while it
     * is set, and startUpiFlow does not start a payment then.
     */
    private var isSubmittingDeposit = false

    /**
     * Passed as the app name on every submit; resolveInstalledUpiPackage matches it against
     * installed packages and labels.
     */
    private var selectedUpi = "phonepe"
    private val payeeName = "Sample Games"
    private var whatsappNumber = ""

    /**
     * Amount text of the payment in flight, set with lastTxnRef in startUpiFlow; completeDeposit
     * refuses to post while it is blank.
     */
    private var pendingAmount = ""

    /**
     * Receives every payment result, whether the intent went to one package or to the chooser.
     */
    private lateinit var upiPaymentLauncher: ActivityResultLauncher<Intent>

    override val drawerMenuId: Int = R.id.nav_wallet

    override val bottomMenuId: Int = R.id.bottom_wallet

    /**
     * Null leaves the initial tab to overrideBottomNavForAddFunds, which selects the wallet tab
     * itself.
     */
    override fun initialBottomSelection(): Int? = null

    override fun pageTitleRes(): Int = R.string.toolbar_deposit_funds

    private var tvDepositToolbarBalanceBadge: TextView? = null

    /**
     * Keeps the small badge short: "123456.78" gives "123456", which is longer than 5, so it shows
     * "1234…", while "1500.00" shows "1500". With ".5" the part before the dot is blank, so the
     * whole string is used.
     */
    private fun balanceBadgeDigits(amount: String): String {
        val digits = amount.substringBefore(".").ifBlank { amount }
        return if (digits.length > 5) digits.take(4) + "…" else digits
    }

    override fun renderBalance(balance: String?) {
        // A null balance shows as "0" in the badge, the card and the header alike.
        val value = (balance ?: "0").trim()
        tvDepositToolbarBalanceBadge?.text = balanceBadgeDigits(value)
        tvAvailableBalanceCard?.text = "Available Balance " + formatToolbarBalance(value)
        headerBalance?.text = "₹ $value"
    }

    /** Wallet pill in the toolbar: balance badge circle followed by the wallet icon. */
    override fun configureToolbarForPage() {
        // Any failure here is only logged, so the page still opens with the base toolbar.
        try {
            val primary = ContextCompat.getColor(this, R.color.primary)
            val white = ContextCompat.getColor(this, R.color.white)
            (toolbar.parent as? View)?.setBackgroundColor(white)
            toolbar.setTitleTextColor(primary)

            findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE

            // Without a wallet bar the method returns early, but the finally block still sets the
            // drawer icon colour.
            val walletBar = findViewById<LinearLayout>(R.id.walletBar) ?: return
            tvWalletBalance.visibility = View.GONE
            // Clears the base activity's wallet content before the badge circle and icon are added
            // in its place.
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_outline)
            val padH = dp(10)
            val padV = dp(5)
            walletBar.setPadding(padH, padV, padH, padV)

            // Kept in a field so renderBalance can update the badge later; it stays null if this
            // setup fails.
            tvDepositToolbarBalanceBadge = TextView(this).apply {
                setTextColor(white)
                textSize = 11f
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            val balanceCircle = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(26), dp(26))
                setBackgroundResource(R.drawable.circle_primary_filled)
                addView(tvDepositToolbarBalanceBadge, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER,
                ))
            }

            val iconSize = dp(28)
            val walletIcon = ImageView(this).apply {
                setBackgroundResource(R.drawable.circle_white_filled)
                setImageResource(R.drawable.ic_wallet)
                setColorFilter(primary, PorterDuff.Mode.SRC_IN)
                val inner = dp(5)
                setPadding(inner, inner, inner, inner)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val iconLp = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                marginStart = dp(8)
            }
            walletBar.addView(balanceCircle)
            walletBar.addView(walletIcon, iconLp)
        } catch (e: Exception) {
            Log.e("AddFundsActivity", "Toolbar setup failed", e)
        } finally {
            // Runs on success, on the early return and on an exception, so the drawer icon always
            // gets the primary colour.
            applyDrawerIconColor(ContextCompat.getColor(this, R.color.primary))
        }
    }

    /**
     * Truncates rather than rounds: 10 dp at density 2.75 is 27.5, which gives 27 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered during creation, because the Activity Result API requires a launcher to be
        // registered before the activity reaches STARTED.
        upiPaymentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            handleUpiResponse(result.data, result.resultCode)
        }
        super.onCreate(savedInstanceState)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        // Both managers are created before setupUI, because binding reads the user name and mobile
        // and the submit handler reads the deposit limits.
        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)

        setupUI()
        // Settings and contact data load in the background, so payeeVpa can still be blank when
        // the user submits; startUpiFlow loads it again in that case.
        fetchSettings()
        fetchContactInfo()
        overrideBottomNavForAddFunds()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        // A pull refresh reloads only the settings and the minimum-deposit label, not the contact
        // data.
        fetchSettings()
    }

    private fun setupUI() {
        val root = contentContainer
        // Without the base container there is nowhere to inflate the page, so the activity closes
        // instead of showing an empty screen.
        if (root == null) {
            Log.e("AddFundsActivity", "contentContainer is null")
            showToast("Could not load deposit screen")
            finish()
            return
        }
        try {
            root.removeAllViews()
            val view = LayoutInflater.from(this)
                .inflate(R.layout.activity_add_funds, root, false)
            root.addView(view)
            bindDepositContent(view)
        } catch (e: Exception) {
            Log.e("AddFundsActivity", "Failed to inflate deposit layout", e)
            showToast("Could not open deposit screen")
            finish()
        }
    }

    private fun bindDepositContent(view: View) {
        val etAmount = view.findViewById<EditText>(R.id.etAmount)
        val submitBtn = view.findViewById<Button>(R.id.btnSubmitAddFunds)

        view.findViewById<TextView>(R.id.tvDepositUserName).text =
            prefManager.getUserName() ?: "User"
        view.findViewById<TextView>(R.id.tvDepositUserMobile).text =
            prefManager.getMobile().orEmpty()

        tvAvailableBalanceCard = view.findViewById(R.id.tvAvailableBalanceCard)
        view.findViewById<ImageView>(R.id.ivDepositLogo)?.setImageResource(R.drawable.ic_app_logo)

        view.findViewById<LinearLayout>(R.id.rowDepositSupport).setOnClickListener {
            openWhatsAppSupport()
        }

        // Each quick button writes its amount into the field and moves the cursor to the end; the
        // user can still edit the text before submitting.
        listOf(
            R.id.btnQuickAmount50 to 50,
            R.id.btnQuickAmount100 to 100,
            R.id.btnQuickAmount200 to 200,
            R.id.btnQuickAmount500 to 500,
            R.id.btnQuickAmount1000 to 1000,
            R.id.btnQuickAmount2000 to 2000,
            R.id.btnQuickAmount5000 to 5000,
            R.id.btnQuickAmount10000 to 10000,
        ).forEach { (id, amount) ->
            view.findViewById<TextView>(id).setOnClickListener {
                etAmount.setText(amount.toString())
                etAmount.setSelection(etAmount.text?.length ?: 0)
            }
        }

        submitBtn.setOnClickListener {
            // A blank field and a non-integer or non-positive value each get their own toast. For
            // example "100.5" fails toIntOrNull and counts as invalid.
            val amount = etAmount.text?.toString()?.trim().orEmpty()
            if (amount.isEmpty()) {
                showToast("Enter amount")
                return@setOnClickListener
            }
            val value = amount.toIntOrNull()
            if (value == null || value <= 0) {
                showToast("Enter valid amount")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // Settings load again on each submit. The limits default to 100 and 50000 when no
                // values are stored, so 60 gets the minimum toast and 60000 gets the maximum
                // toast.
                settingsManager.load()
                val minDeposit = settingsManager.prefs.getInt("min_deposit", 100)
                val maxDeposit = settingsManager.prefs.getInt("max_deposit", 50000)
                when {
                    value < minDeposit -> showToast("Minimum deposit is ₹$minDeposit")
                    value > maxDeposit -> showToast("Maximum deposit is ₹$maxDeposit")
                    else -> startUpiFlow(amount, selectedUpi)
                }
            }
        }

    }

    private fun startUpiFlow(amount: String, upiApp: String) {
        // A stored mobile is required, because completeDeposit sends it as the depositor.
        if (prefManager.getMobile().isNullOrBlank()) {
            showToast("User not logged in")
            return
        }
        if (isSubmittingDeposit) return
        lifecycleScope.launch {
            // Fetches the VPA only if the contact load has not filled it yet; if it is still blank
            // after that, no intent is built.
            if (payeeVpa.isBlank()) {
                loadPayeeVpa()
            }
            if (payeeVpa.isBlank()) {
                showToast("UPI receiver not configured. Contact support.")
                return@launch
            }
            val txnRef = generateTxnRef()
            // Both values are stored before launching, because the result callback reaches
            // completeDeposit without them and it reads these fields.
            lastTxnRef = txnRef
            pendingAmount = amount
            val launched = launchUpiIntent(amount, txnRef, upiApp)
            if (!launched) {
                showToast("Could not launch UPI app")
            }
        }
    }

    private fun generateTxnRef(): String {
        // A fixed prefix, the millisecond clock and six random digits; a 13-digit clock gives 21
        // characters, so take(30) cuts nothing in that case.
        val ts = System.currentTimeMillis().toString()
        val rnd = (100000..999999).random()
        return "BM$ts$rnd".take(30)
    }

    private fun launchUpiIntent(amount: String, txnRef: String, upiApp: String): Boolean {
        val note = "Deposit $txnRef"
        val vpa = payeeVpa
        // The payee name and note are URI-encoded; the VPA, amount and reference go in as they
        // are.
        val uri = Uri.parse(
            "upi://pay?pa=$vpa&pn=${Uri.encode(payeeName)}&tn=${Uri.encode(note)}&am=$amount&cu=INR&tr=$txnRef",
        )
        val baseIntent = Intent(Intent.ACTION_VIEW).apply { data = uri }
        return try {
            // An explicit package sends the payment straight to the preferred app; otherwise any
            // UPI handler is offered through a chooser.
            val targetPackage = resolveInstalledUpiPackage(upiApp, baseIntent)
            if (!targetPackage.isNullOrBlank()) {
                val appIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                    setPackage(targetPackage)
                }
                upiPaymentLauncher.launch(appIntent)
                return true
            }
            // Checks for handlers first, so a device with none gets a toast instead of an empty
            // chooser.
            val upiApps = packageManager.queryIntentActivities(baseIntent, 0)
            if (upiApps.isEmpty()) {
                showToast("No UPI app found")
                return false
            }
            showToast("Opening UPI…")
            val chooser = Intent.createChooser(baseIntent, "Pay with UPI")
            upiPaymentLauncher.launch(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            showToast("No UPI app found")
            false
        }
    }

    private fun resolveInstalledUpiPackage(upiApp: String, intent: Intent): String? {
        val candidates = packageManager.queryIntentActivities(intent, 0)
        if (candidates.isEmpty()) return null
        // Package names are lowercased so that the comparison with the fixed lists ignores case.
        val available = candidates.map { it.activityInfo.packageName.lowercase() }
        val normalizedApp = upiApp.lowercase()
        val preferred = when (normalizedApp) {
            "google pay", "gpay", "googlepay" -> listOf("com.google.android.apps.nbu.paisa.user")
            "phonepe" -> listOf("com.phonepe.app", "com.phonepe.app.business", "com.phonepe.app.consumer")
            "paytm" -> listOf("net.one97.paytm", "com.paytm.app")
            else -> emptyList()
        }
        // The first listed package that is installed wins, and it is returned as spelled in the
        // list.
        preferred.firstOrNull { available.contains(it.lowercase()) }?.let { return it }
        val appHint = when (normalizedApp) {
            "google pay", "gpay", "googlepay" -> "gpay"
            "phonepe" -> "phonepe"
            "paytm" -> "paytm"
            else -> ""
        }
        // A name that matches no list and has no hint returns null, which leads to the chooser.
        if (appHint.isNotBlank()) {
            candidates.forEach { info ->
                val pkg = info.activityInfo.packageName
                val label = info.loadLabel(packageManager)?.toString().orEmpty()
                // Falls back to a case-insensitive substring of the package name or the visible
                // label; the first match in query order is used.
                if (pkg.contains(appHint, ignoreCase = true) || label.contains(appHint, ignoreCase = true)) {
                    return pkg
                }
            }
        }
        return null
    }

    private fun handleUpiResponse(data: Intent?, resultCode: Int) {
        // Reads the "response" extra first and falls back to the result's data URI string; with
        // neither, raw is empty and every field below is empty.
        val raw = data?.getStringExtra("response") ?: data?.dataString.orEmpty()
        val params = parseUpiResponse(raw)
        val status = params["status"]?.lowercase().orEmpty()
        // Tries each alias in order; "txnid" beats "txn_id", and "tr" is used only when both are
        // absent.
        val txnId = params["txnid"] ?: params["txn_id"] ?: params["tr"].orEmpty()
        val responseCode = params["responsecode"] ?: params["response_code"].orEmpty()

        val success = status.contains("success")
        // Response code U69 in any case marks a wrong PIN, and that failure is shown instead of
        // being treated as a cancel.
        val wrongPin = responseCode.equals("u69", ignoreCase = true)
        val userCancelled = status.contains("cancel") || (status.contains("failure") && !wrongPin)

        // The order matters. Success posts "success"; wrong PIN and cancel/failure only toast; a
        // blank result or blank status asks the user; any other status, such as "submitted", is
        // posted as "pending".
        when {
            success -> finalizeDepositOnServer("success", txnId)
            wrongPin -> showToast("Wrong UPI PIN. Please try again.")
            userCancelled -> showToast("Payment cancelled")
            resultCode == RESULT_OK && raw.isBlank() -> showPaymentConfirmDialog(txnId)
            else -> {
                if (status.isBlank()) {
                    showPaymentConfirmDialog(txnId)
                } else {
                    finalizeDepositOnServer("pending", txnId)
                }
            }
        }
    }

    private fun parseUpiResponse(response: String): Map<String, String> {
        // Parses query-style text: "Status=SUCCESS&txnId=A1&note=a=b" gives status, txnid and
        // note="a=b". Keys are lowercased, parts without "=" are dropped, and for a repeated key
        // the last value wins.
        if (response.isBlank()) return emptyMap()
        return response.split("&").mapNotNull { part ->
            val pair = part.split("=")
            if (pair.size < 2) return@mapNotNull null
            pair[0].lowercase() to Uri.decode(pair.subList(1, pair.size).joinToString("="))
        }.toMap()
    }

    /**
     * Used when the app gave no status, so the user decides; "Payment done" posts as success and
     * "Cancelled" only closes the dialog.
     */
    private fun showPaymentConfirmDialog(txnId: String) {
        AlertDialog.Builder(this)
            .setTitle("Confirm payment")
            .setMessage("If you completed the UPI payment, tap Payment done so we can credit your wallet.")
            .setPositiveButton("Payment done") { _, _ ->
                finalizeDepositOnServer("success", txnId)
            }
            .setNegativeButton("Cancelled", null)
            .show()
    }

    private fun finalizeDepositOnServer(status: String, txnRef: String) {
        lifecycleScope.launch {
            // The check and the set run on the main dispatcher of lifecycleScope, so a second
            // result or dialog tap during a post is dropped.
            if (isSubmittingDeposit) return@launch
            isSubmittingDeposit = true
            val ok = completeDeposit(status, txnRef)
            isSubmittingDeposit = false
            // The failure message quotes lastTxnRef, the locally generated reference the user can
            // give to support.
            val message = when {
                ok && status == "success" ->
                    "Deposit successful! Balance updated."
                ok -> "Deposit recorded. Balance will update shortly."
                else ->
                    "Could not confirm deposit. Contact support with reference: ${lastTxnRef.orEmpty()}"
            }
            showToast(message)
        }
    }

    private suspend fun completeDeposit(status: String, txnId: String): Boolean {
        // Returns false without a network call for any other status, a missing mobile, no stored
        // reference or a blank pending amount.
        if (status != "success" && status != "pending") return false
        val mobile = prefManager.getMobile() ?: return false
        val txnRef = lastTxnRef ?: return false
        val amount = pendingAmount.ifBlank { return false }
        return withContext(Dispatchers.IO) {
            try {
                // "utr" carries the locally generated reference; the app's transaction id is added
                // as "txn_id" only when it is not blank.
                val body = mutableMapOf(
                    "mobile" to mobile,
                    "amount" to amount,
                    "utr" to txnRef,
                    "status" to status,
                )
                if (txnId.isNotBlank()) body["txn_id"] = txnId
                val response = RetrofitClient.apiService.createDeposit(body)
                // Success needs both an HTTP success and a body whose success flag is true; any
                // thrown error also counts as failure.
                response.isSuccessful && response.body()?.success == true
            } catch (_: Exception) {
                false
            }
        }
    }

    private var payeeVpa = ""

    private fun fetchContactInfo() {
        // The call runs on the IO dispatcher and the views are updated on Main; if it throws, the
        // support phone falls back to the default string.
        lifecycleScope.launch(Dispatchers.IO) {
            var loaded = false
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                withContext(Dispatchers.Main) { applyContactResponse(response) }
                loaded = true
            } catch (_: Exception) { }

            if (!loaded) {
                withContext(Dispatchers.Main) {
                    contentContainer?.findViewById<TextView>(R.id.tvDepositSupportPhone)?.text =
                        getString(R.string.default_contact_phone)
                }
            }
        }
    }

    private fun applyContactResponse(response: Response<ContactResponse>) {
        if (!response.isSuccessful || response.body()?.success != true) {
            contentContainer?.findViewById<TextView>(R.id.tvDepositSupportPhone)?.text =
                getString(R.string.default_contact_phone)
            return
        }
        val data = response.body()?.data ?: return
        // Uses upiId, then manualUpi, and keeps any VPA already loaded when both are blank.
        payeeVpa = data.upiId?.takeIf { it.isNotBlank() }
            ?: data.manualUpi?.takeIf { it.isNotBlank() }
            ?: payeeVpa
        whatsappNumber = data.whatsapp.orEmpty()
        // Shows digits only: "+12 345-678" displays as "12345678", and an empty number falls back
        // to the default phone string.
        val phoneDisplay = whatsappNumber.replace(Regex("[^0-9]"), "")
        contentContainer?.findViewById<TextView>(R.id.tvDepositSupportPhone)?.text =
            phoneDisplay.ifBlank { getString(R.string.default_contact_phone) }
    }

    /**
     * Sets only the VPA, to blank when both fields are blank; a failed or unsuccessful call leaves
     * it unchanged.
     */
    private suspend fun loadPayeeVpa() {
        withContext(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.let { data ->
                        payeeVpa = data.upiId?.takeIf { it.isNotBlank() }
                            ?: data.manualUpi?.takeIf { it.isNotBlank() }.orEmpty()
                    }
                }
            } catch (_: Exception) { }
        }
    }

    private fun fetchSettings() {
        lifecycleScope.launch {
            settingsManager.load()
            // Runs after load completes, so the label shows the loaded minimum, or 100 if none is
            // stored.
            updateDepositLimitsUI()
        }
    }

    private fun updateDepositLimitsUI() {
        contentContainer?.findViewById<TextView>(R.id.tvMinDepositWarning)?.text =
            "*Minimum Deposit ${settingsManager.prefs.getInt("min_deposit", 100)}"
    }

    private fun overrideBottomNavForAddFunds() {
        // Replaces the base listener. Returning true selects the tab, while false for Chat leaves
        // Wallet selected after the support sheet opens.
        bottomNavigation.setOnItemSelectedListener { menuItem ->
            if (suppressBottomNavAddFunds) return@setOnItemSelectedListener true
            when (menuItem.itemId) {
                R.id.bottom_chat -> {
                    GetSupportBottomSheet.show(this)
                    suppressBottomNavAddFunds = true
                    bottomNavigation.selectedItemId = R.id.bottom_wallet
                    // Cleared in a posted task, after the programmatic reselect has passed through
                    // this listener.
                    bottomNavigation.post { suppressBottomNavAddFunds = false }
                    false
                }
                R.id.bottom_wallet -> true
                R.id.bottom_home -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                    true
                }
                R.id.bottom_winning -> {
                    startActivity(Intent(this, WinningActivity::class.java))
                    finish()
                    true
                }
                R.id.bottom_passbook -> {
                    startActivity(Intent(this, PassbookActivity::class.java))
                    finish()
                    true
                }
                else -> false
            }
        }
        // Marks Wallet as current at startup; the listener returns true for it and does nothing
        // else.
        bottomNavigation.selectedItemId = R.id.bottom_wallet
    }

    private fun openWhatsAppSupport() {
        // The number is filled only by a successful contact load, so until then the support row
        // shows the unavailable toast.
        if (whatsappNumber.isBlank()) {
            showToast(getString(R.string.support_whatsapp_unavailable))
            return
        }
        try {
            val name = prefManager.getUserName() ?: "User"
            val mobile = prefManager.getMobile().orEmpty()
            val message = """
Hi, I need help with deposit.

Name: $name
Mobile: $mobile

I am having problem with deposit.
            """.trimIndent()
            // The wa.me link takes digits only in its path, and the prefilled message is
            // URI-encoded as the text query.
            val digits = whatsappNumber.replace(Regex("[^0-9]"), "")
            val encoded = Uri.encode(message)
            val url = "https://wa.me/$digits?text=$encoded"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            showToast("Could not open WhatsApp")
        }
    }
}
