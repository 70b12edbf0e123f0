/*
 * Runs a screen for placing single-digit bids (0 to 9) on one market for an Open and a Close
 * session, then sends them to the server. Market data arrives in intent extras, and the session
 * times decide which sessions can still take bids and what the countdown shows. Bids are checked
 * and kept in a local list shown by the inner adapter, and nothing is sent until submit. On
 * submit, the wallet balance is checked against the total, then the bids are sent one request at a
 * time, and each accepted bid leaves the list. Two per-session sets of digits fetched from the
 * server, merged with the pending bids, feed a hint text.
 */
package com.gartadex.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.background.PrefManager
import app.background.SettingsManager
import app.compat.DateFormatterCompat
import app.compat.DisplayZoneCompat
import app.compat.LayoutColorCompat
import app.compat.TimeFormatterCompat
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The fields are lateinit and must be set in onCreate in the order used there: flags first, then
 * views, listeners and the adapter, and only then the display updates that read them.
 */
class SingleDigitActivity : BaseLocaleActivity() {
    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etDigit: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private var tvDigitHint: TextView? = null
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    /**
     * Set by fetchBalance and read by updateDisplay to colour the points total; it stays 0.0 until
     * that fetch succeeds.
     */
    private var currentBalance = 0.0

    private var gameId = 0
    private var gameName = ""
    private var gameType = ""
    /**
     * Sent as the "game_type" value of each bid request; gameType is only shown in the title.
     */
    var gtype = 1
    private var openTime = ""
    private var closeTime = ""
    private var isStarline = false
    private var forceOpenSessionOnly = false
    private var forceCloseSessionOnly = false

    /**
     * The same list instance is handed to BidsAdapter, so every add or remove here must be
     * followed by a notify call on the adapter.
     */
    val bids = mutableListOf<Bid>()
    /**
     * Holds "Open" or "Close"; most checks compare it case-sensitively, while isSessionStillOpen
     * and submitBids compare ignoring case.
     */
    var selectedSession = "Open"

    private lateinit var bidsAdapter: BidsAdapter

    private var countDownTimer: CountDownTimer? = null
    /**
     * These flags only ever change from true to false, so a session that closes stays closed for
     * the life of the screen.
     */
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true

    // Digits this user already has bids on for the current market, per session.
    // Updated in fetchUsedDigitsFromServer().
    var serverUsedOpenDigits: Set<String> = emptySet()
    var serverUsedCloseDigits: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit)

        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)

        Log.d("SingleDigitActivity", "Using settings: minBid=${settingsManager.getMinBid()}, maxBid=${settingsManager.getMaxBid()}")

        // Missing extras fall back to game id 0, the fixed name and type strings, gtype 1 and
        // empty times.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit"
        gtype = intent.getIntExtra("gtype", 1)

        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        forceOpenSessionOnly = intent.getBooleanExtra("force_open_session_only", false)
        forceCloseSessionOnly = intent.getBooleanExtra("force_close_session_only", false)

        // close_session_only applies only when neither force flag is set, because the force flags
        // below take precedence.
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        if (closeSessionOnly && !forceOpenSessionOnly && !forceCloseSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Applied last, so the force flags override the earlier choices; if both are set,
        // forceOpenSessionOnly is checked first and wins.
        if (forceOpenSessionOnly) {
            selectedSession = "Open"
            isCloseSessionAvailable = false
        } else if (forceCloseSessionOnly) {
            selectedSession = "Close"
            isOpenSessionAvailable = false
        }

        // Touches no views, so it can run before initViews. It may still turn off a session whose
        // time has passed and move selectedSession to the only one left.
        checkSessionAvailability()
        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()

        // Load the digits this user already has bids on for this market.
        fetchUsedDigitsFromServer()
    }

    /** Fetches this user's already-placed bids and caches the digits per session. */
    private fun fetchUsedDigitsFromServer() {
        // With no stored mobile number nothing is fetched, and both used-digit sets stay empty.
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf(
                        "mobile" to mobile,
                        "game_name" to gameName
                    )
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        val data = body.data
                        // The sets and views are written on the main thread, so the UI code that
                        // reads them sees one consistent update.
                        withContext(Dispatchers.Main) {
                            // A missing data object or list gives an empty set, and toSet drops
                            // repeated digits from the server.
                            serverUsedOpenDigits = data?.openDigits?.toSet() ?: emptySet()
                            serverUsedCloseDigits = data?.closeDigits?.toSet() ?: emptySet()
                            updateDigitHint()
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                // On failure only a log line is written, and the sets keep whatever they held
                // before.
                Log.e("SingleDigitActivity", "Failed to fetch used digits", e)
            }
        }
    }

    /** Combined "in-use" set for the given session = local-pending bids + server-stored bids */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        // Example: pending Open bids on "3", "3" and "7" plus a server set {"7", "9"} give {"3",
        // "7", "9"}, so the hint counts 3 digits.
        val pending = bids.filter { it.type == session }.map { it.digit }.toSet()
        val server = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return pending + server
    }

    /** Parses a Retrofit response into (success, message) for endpoints that
     *  return { success: bool, message: String?, ... }. A missing "success" counts as success. */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // A non-2xx HTTP reply is a failure carrying the HTTP status message.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.message()}")
        @Suppress("UNCHECKED_CAST")
        val body = response.body() as? Map<String, Any?>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        etDigit = findViewById(R.id.etDigit)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        tvDigitHint = findViewById(R.id.tvDigitHint)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Runs after tvBalance is bound, since its main-thread step writes to that view.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_single)

        // Uses today's date and the device's default locale for the month name.
        val formatter = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = formatter.format(Date())

        updateSessionButtons()
    }

    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful && response.body()?.success == true) {
                    // Commas are stripped before parsing, so "1,249.60" becomes 1249.6 and is
                    // shown as "1250". Text that won't parse gives 0.0.
                    val balanceStr = response.body()?.data?.balance?.replace(",", "")
                    currentBalance = balanceStr?.toDoubleOrNull() ?: 0.0
                    withContext(Dispatchers.Main) {
                        tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnOpenSession.setOnClickListener {
            // When either force flag is set, the session pills ignore taps completely, with no
            // toast.
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener

            if (!isOpenSessionAvailable) {
                val timeMessage = getString(R.string.session_open_closed_fmt, openTime)
                showToast(timeMessage)
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            // Restarts the countdown toward the newly chosen session's time.
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener

            if (!isCloseSessionAvailable) {
                val timeMessage = getString(R.string.session_close_closed_fmt, closeTime)
                showToast(timeMessage)
                return@setOnClickListener
            }
            selectedSession = "Close"
            updateSessionButtons()
            updateTimer()
        }

        btnAdd.setOnClickListener {
            addBid()
        }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    private fun setupRecyclerView() {
        // Deletes by bid id rather than adapter position, so the callback still finds the right
        // bid after earlier rows are removed.
        bidsAdapter = BidsAdapter(bids) { bidId ->
            deleteBid(bidId)
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun addBid() {
        // isSessionStillOpen may show a toast, turn a session off or switch selectedSession. The
        // typed digit and points are kept so the user can retry.
        if (!isSessionStillOpen(selectedSession)) {
            return
        }

        val digit = etDigit.text.toString()
        val pointsStr = etPoints.text.toString()

        if (digit.isEmpty()) {
            showToast(getString(R.string.bet_enter_digit))
            return
        }

        // Exactly one character is allowed, and it must pass Char.isDigit.
        if (digit.length != 1 || !digit.all { it.isDigit() }) {
            showToast(getString(R.string.bet_enter_single_digit))
            return
        }

        val pointsInt = pointsStr.toIntOrNull()
        // toIntOrNull gives null for "12.5" or a value past Int range, and zero or negative
        // amounts are rejected too. "007" is accepted as 7.
        if (pointsStr.isEmpty() || pointsInt == null || pointsInt <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Range checks come from SettingsManager after load(), and validateBidAmount supplies the
        // message shown on rejection.
        lifecycleScope.launch(Dispatchers.Main) {
            settingsManager.load()
            val validation = settingsManager.validateBidAmount(pointsInt)
            if (!validation.isValid) {
                showToast(validation.message)
                return@launch
            }

            // type keeps "Open"/"Close" for display and matching, while session holds the
            // lower-case form sent to the server.
            val bid = Bid(
                id = System.currentTimeMillis().toString(),
                digit = digit,
                points = pointsInt,
                type = selectedSession,
                session = selectedSession.lowercase()
            )

            bids.add(bid)
            // The bid was appended, so the inserted position is the last index.
            bidsAdapter.notifyItemInserted(bids.size - 1)
            etDigit.text.clear()
            etPoints.text.clear()

            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }

    private fun deleteBid(bidId: String) {
        // Only the first bid with a matching id is removed; an unknown id does nothing.
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    /**
     * Checks if a specific session is still open based on current time vs session close time
     * Returns true if session is still open, false if it has closed
     */
    private fun isSessionStillOpen(session: String): Boolean {
        // Besides answering, this updates the session flags, the pill styling and possibly
        // selectedSession, and it can finish the activity. Example: open time "10:00 AM" at
        // 10:00:30 shows a toast, disables Open, moves to Close if it is still available, and
        // returns false.
        val now = LocalTime.now()

        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        // A time that fails to parse skips its check, so that session is treated as open.
        if (session.equals("Open", ignoreCase = true) && openTimeLocal != null) {
            if (now.isAfter(openTimeLocal) || now == openTimeLocal) {
                showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
                isOpenSessionAvailable = false
                updateSessionButtons()
                if (isCloseSessionAvailable) {
                    selectedSession = "Close"
                    updateSessionButtons()
                }
                return false
            }
        }

        if (session.equals("Close", ignoreCase = true) && closeTimeLocal != null) {
            if (now.isAfter(closeTimeLocal) || now == closeTimeLocal) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }

        // Reached only when the requested session passed its own check, yet both flags may already
        // be off from earlier checks, and in that case the screen closes.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }

        return true
    }

    private fun parseTimeString(timeStr: String?): LocalTime? {
        return try {
            // Null input returns null at once; otherwise the text is trimmed and upper-cased with
            // the English locale before any formatter sees it.
            val cleaned = timeStr?.trim()?.uppercase(Locale.ENGLISH) ?: return null
            val formatters = listOf(
                TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
                DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
                DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
                TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
            )
            // The formatters are tried in list order and the first successful parse wins; a
            // failing formatter just moves on to the next.
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(cleaned, formatter)
                } catch (_: Exception) {
                }
            }
            // No formatter matched. Callers read null as having no time limit for that session.
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        // Stops at the first bid whose session has passed. isSessionStillOpen shows its own toast
        // before this one and may already have finished the activity.
        for (bid in bids) {
            if (!isSessionStillOpen(bid.type)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The total is taken before launching and checked against a fresh server balance, not
        // currentBalance.
        val totalPoints = bids.sumOf { it.points }.toDouble()
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bids.toList()

        // Disabled so a second tap can't start another submission; every exit path below enables
        // it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val balanceResponse = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )

                // If the balance call fails, available stays 0.0, so any positive total is refused
                // as insufficient. Example: total 150 with balance "1,000" gives 1000 ≥ 150 and
                // the bids go ahead.
                var available = 0.0
                if (balanceResponse.isSuccessful && balanceResponse.body()?.success == true) {
                    val balanceStr = balanceResponse.body()?.data?.balance?.replace(",", "")
                    available = balanceStr?.toDoubleOrNull() ?: 0.0
                }

                if (available < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
                    }
                    return@launch
                }

                // Track the first failure so we can surface the exact server message
                // instead of a generic error.
                var failed: String? = null

                // Bids are sent one request at a time, in list order, and the loop stops at the
                // first failure. Each accepted bid leaves the local list at once, so submitting
                // again sends only the ones not yet placed.
                for (bid in toSend) {
                    // Amount goes as a Double and game_type as the gtype number in text form; the
                    // digit key is added next.
                    val bidData: MutableMap<String, Any> = mutableMapOf(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points.toDouble(),
                        "session" to bid.session
                    )

                    // Open bids carry open_digit and all other bids carry close_digit.
                    if (bid.type.equals("Open", ignoreCase = true)) {
                        bidData["open_digit"] = bid.digit
                    } else {
                        bidData["close_digit"] = bid.digit
                    }

                    val response = RetrofitClient.apiService.placeBid(bidData)
                    val (ok, msg) = parseResult(response)
                    if (!ok) {
                        failed = msg ?: "Failed to place bid"
                        break
                    }
                    // The list is changed only on the main thread, and notifyDataSetChanged is
                    // used because the removed bid's position is not tracked here.
                    withContext(Dispatchers.Main) { bids.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                }

                // Example: three bids where the second is refused. The first leaves the list, two
                // stay, the server message is shown and the screen remains open. With no failure
                // the screen finishes.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    if (failed == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        showToast(failed)
                    }
                }
            } catch (e: Exception) {
                // Bids accepted before the exception are already removed, so the ones left are
                // those not yet placed.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Styles the selected pill and refreshes the hint. Alpha is only ever lowered; because
     * availability never returns to true, nothing needs to raise it again.
     */
    fun updateSessionButtons() {
        if (selectedSession == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(Color.WHITE)
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(Color.parseColor("#666666"))
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(Color.WHITE)
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(Color.parseColor("#666666"))
        }

        if (!isOpenSessionAvailable) {
            btnOpenSession.alpha = 0.5f
        }
        if (!isCloseSessionAvailable) {
            btnCloseSession.alpha = 0.5f
        }

        // Re-render the digit hint when the session pill changes — the
        // counter is session-specific (Open vs Close).
        updateDigitHint()
    }

    /** Tells the user how many digits are already in use on the current session. */
    fun updateDigitHint() {
        // The hint view is nullable, and if the layout has no such view the hint is simply
        // skipped.
        val tv = tvDigitHint ?: return
        val usedDigits = getUsedDigitsForSession(selectedSession)
        val sessionLabel = selectedSession
        // Example: used digits {"7", "3"} in Open read "2 digit(s) in use for Open: 3, 7", sorted
        // as strings.
        tv.text = if (usedDigits.isEmpty()) {
            "Digits with bids in $sessionLabel: none yet"
        } else {
            "${usedDigits.size} digit(s) in use for $sessionLabel: ${usedDigits.sorted().joinToString(", ")}"
        }
    }

    /**
     * Shows either the empty-state text or the list, and refreshes the count, the total and the
     * hint.
     */
    fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        // The Int total is compared with the Double balance. Until fetchBalance succeeds the
        // balance is 0.0, so any positive total gets the warning colour.
        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(Color.parseColor("#F44336"))
        } else {
            tvTotalPoints.setTextColor(LayoutColorCompat.getPrimaryColor(resources))
        }

        // Keep the "digits in use" hint in sync with the bid list.
        // (Also called from updateSessionButtons / on remote-fetch success.)
        updateDigitHint()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Called once from onCreate. It returns false when both sessions have passed, and in that case
     * it leaves selectedSession as it was.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()

        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        if (openTimeLocal != null) {
            if (now.isAfter(openTimeLocal) || now == openTimeLocal) {
                isOpenSessionAvailable = false
            }
        }

        if (closeTimeLocal != null) {
            if (now.isAfter(closeTimeLocal) || now == closeTimeLocal) {
                isCloseSessionAvailable = false
            }
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            return false
        }

        // Picks the only session still open. When both are open, the existing choice is kept.
        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }

        return true
    }

    private fun startCountdown() {
        updateTimer()
    }

    fun updateTimer() {
        // Cancels any earlier timer so that only one countdown ever updates tvTimer.
        countDownTimer?.cancel()

        val now = LocalTime.now()
        val targetTimeStr = if (selectedSession == "Open") openTime else closeTime
        val targetTime = parseTimeString(targetTimeStr)

        // Whole seconds only: from 09:58:20.5 to 10:00 is 99.5 s, which gives 99 seconds and a
        // 99000 ms timer.
        val millisUntilFinished = if (targetTime != null && now.isBefore(targetTime)) {
            val seconds = Duration.between(now, targetTime).seconds
            if (seconds > 0) seconds * 1000 else 0L
        } else {
            0L
        }

        // When there is no parsed time, the time has passed, or less than a second is left, a
        // static zero is shown. No timer starts, so onFinish's automatic session switch never
        // runs.
        if (millisUntilFinished <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millisUntilFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 3725000 ms is 3725 s, shown as 01:02:05.
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)

                // The colour switches once fewer than 300 seconds remain.
                val colorRes = if (seconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitActivity, colorRes))
            }

            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitActivity, R.color.error))

                // When Open ends, the screen moves to Close and starts a new countdown for it, or
                // finishes if Close is already off.
                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                    } else {
                        showToast(getString(R.string.market_fully_closed))
                        finish()
                    }
                } else {
                    // When Close ends, the market is treated as fully closed whatever the Open
                    // flag says.
                    isCloseSessionAvailable = false
                    showToast("Close session closed! Market is now fully closed.")
                    finish()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so they don't keep updating views after the activity is gone.
        countDownTimer?.cancel()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Reads the activity's own list instance directly, so row counts and contents always follow
     * it, and it depends on the activity's notify calls.
     */
    inner class BidsAdapter(
        private val bids: List<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        override fun getItemCount() = bids.size

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: Bid) {
                tvSession.text = bid.type
                tvDigit.text = bid.digit
                tvPoints.text = "₹${bid.points}"
                // The listener is set again on every bind, so a recycled row deletes the bid it
                // currently shows.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
