/*
 * Lets a user pick several digits from 0 to 9 and one point amount, then turns each picked digit
 * into a separate bid for the chosen session. The bids sit in a local list that a nested
 * RecyclerView adapter shows. Which sessions can be used depends on intent extras and on comparing
 * the current local time with the parsed open and close times. A countdown to the selected
 * session's time switches the session or ends the screen when it runs out. On submit the wallet
 * balance is fetched again, then the bids are sent one by one on an IO coroutine, and each success
 * is removed from the list on the main thread.
 */
package com.gartadex.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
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
import app.compat.DateFormatterCompat
import app.compat.DisplayZoneCompat
import app.compat.LayoutColorCompat
import app.compat.TimeFormatterCompat
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SingleDigitBulkActivity : BaseLocaleActivity() {

    private var gameId: Int = 0
    private var gameName = ""
    private var gameType = ""
    /**
     * Sent, as a string, as the game_type field of every placeBid payload; it is 1 when the extra
     * is absent.
     */
    private var gtype = 1
    /**
     * Raw time text from the intent. parseTimeString turns these into LocalTime on every check,
     * and text it cannot parse turns off the time limit for that session.
     */
    private var openTime = ""
    private var closeTime = ""
    /**
     * When true, onCreate turns off the Close session, so only Open can be chosen.
     */
    private var isStarline = false

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var tvSelectedDigits: TextView
    private lateinit var btnClearSelection: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    /**
     * Disabled and relabelled while the submitBids coroutine runs, and restored on each of its
     * exit paths.
     */
    lateinit var btnSubmit: Button

    // Digit buttons map
    private var digitButtons: Map<Int, TextView>? = null

    /**
     * Holds the same list instance as bids, so a change to bids needs only a notify call to show.
     */
    private lateinit var bidsAdapter: BidsAdapter
    private lateinit var prefManager: PrefManager
    /**
     * Only one timer runs at a time: updateTimer cancels the previous one before it makes a new
     * one, and onDestroy cancels the last.
     */
    private var countDownTimer: CountDownTimer? = null

    // Session availability
    var selectedSession = "Open"
    /**
     * Both flags start true and are only ever set to false, by the intent flags,
     * checkSessionAvailability, isSessionStillOpen or a finished countdown.
     */
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true

    // Selected digits (toggle mode)
    private val selectedDigits = mutableSetOf<Int>()

    // Bids list
    val bids = mutableListOf<Bid>()
    /**
     * Last balance from fetchBalance, with commas removed. It stays 0.0 until a reply arrives or
     * when parsing fails. updateDisplay uses it to colour the total red.
     */
    var currentBalance = 0.0

    // Digits already used on the server, per session
    var serverUsedOpenDigits = mutableSetOf<String>()
    /**
     * Replaced as whole sets when fetchUsedDigitsFromServer succeeds. getUsedDigitsForSession
     * merges the set for one session with that session's local bid digits.
     */
    var serverUsedCloseDigits = mutableSetOf<String>()

    /**
     * The order of steps matters. The intent flags and the time check must settle the sessions
     * before initViews draws the session buttons from them. The views must exist before the grid,
     * the listeners, the timer and the display touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit_bulk)

        prefManager = PrefManager(this)

        // Get data from intent
        gameId = intent.getIntExtra("game_id", 0)
        // These fallback values are shown on screen, and gameName is also sent to the server as
        // game_name.
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit Bulk"
        gtype = intent.getIntExtra("gtype", 1)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // close_session_only turns off Open, and is_starline then turns off Close. With both flags
        // set, both sessions are off and selectedSession ends as Open.
        val isCloseSessionOnly = intent.getBooleanExtra("close_session_only", false)
        if (isCloseSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // May turn off either session using the current time, and selects whichever one remains.
        checkSessionAvailability()

        initViews()
        setupDigitGrid()
        setupClickListeners()
        setupRecyclerView()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()

        // Runs last and asynchronously, so its reply arrives after the first draw and redraws the
        // digit styles and the totals.
        fetchUsedDigitsFromServer()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        tvSelectedDigits = findViewById(R.id.tvSelectedDigits)
        btnClearSelection = findViewById(R.id.btnClearSelection)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Starts the balance request before the text views below are filled. The request sets
        // tvBalance later on the main thread.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_bulk)

        // Shows the device's current date as day, short month name and four-digit year in the
        // default locale.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    /**
     * Does nothing when no mobile number is saved. A thrown error, a non-2xx reply or
     * success=false leaves the shown balance unchanged. A balance such as "1,250.40" becomes
     * 1250.4 and shows as ₹1250, because %.0f keeps no decimals.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    response.body()?.takeIf { it.success }?.let { resp ->
                        currentBalance = resp.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                        }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Parse the result of a place bid API response.
     */
    fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // An HTTP error fails with the raw status message as the text.
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.raw().message}")
        val body = response.body() as? Map<*, *>
        // A body that is not a map, or a success field that is missing or not a Boolean, counts as
        // success. So on a 2xx reply only an explicit false fails.
        val isSuccess = (body?.get("success") as? Boolean) ?: true
        val msg = body?.get("message") as? String
        return Pair(isSuccess, msg)
    }

    /**
     * Each button's listener captures its own digit key, so a tap toggles only that digit.
     */
    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById<TextView>(R.id.btnDigit0),
            1 to findViewById<TextView>(R.id.btnDigit1),
            2 to findViewById<TextView>(R.id.btnDigit2),
            3 to findViewById<TextView>(R.id.btnDigit3),
            4 to findViewById<TextView>(R.id.btnDigit4),
            5 to findViewById<TextView>(R.id.btnDigit5),
            6 to findViewById<TextView>(R.id.btnDigit6),
            7 to findViewById<TextView>(R.id.btnDigit7),
            8 to findViewById<TextView>(R.id.btnDigit8),
            9 to findViewById<TextView>(R.id.btnDigit9)
        )

        digitButtons?.forEach { (digit, button) ->
            button.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    private fun setupRecyclerView() {
        // The delete callback passes the bid id, not a position. deleteBid then finds the current
        // index itself, which still matches after earlier removals have shifted the rows.
        bidsAdapter = BidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Recomputes the preview after every edit, including the clear done after bids are
            // added.
            override fun afterTextChanged(s: Editable?) {
                updateTotalPreview()
            }
        })
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // A closed session cannot be selected; instead a toast shows its time. Selecting a session
        // restarts the countdown toward that session's time.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            updateSessionButtons()
            updateTimer()
        }

        btnClearSelection.setOnClickListener { clearSelection() }

        btnAdd.setOnClickListener { addBulkBids() }

        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * A digit is in the set at most once, and tapping it again deselects it. The three updates
     * keep the button colours, the digit list text and the preview in step.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            selectedDigits.remove(digit)
        } else {
            selectedDigits.add(digit)
        }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    /**
     * Each button is reset to full alpha and coloured only by whether its digit is selected now.
     */
    fun updateDigitButtonStyles() {
        digitButtons?.forEach { (digit, button) ->
            val isSelected = selectedDigits.contains(digit)

            if (isSelected) {
                button.setBackgroundResource(R.drawable.digit_button_selected)
                button.setTextColor(Color.WHITE)
            } else {
                button.setBackgroundResource(R.drawable.digit_button_bg)
                button.setTextColor(getColor(R.color.primary))
            }
            button.alpha = 1f
        }
    }

    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) {
            getString(R.string.bid_none)
        } else {
            // Digits appear in the order they were first picked, because mutableSetOf keeps
            // insertion order.
            selectedDigits.joinToString(", ")
        }
    }

    private fun clearSelection() {
        selectedDigits.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    private fun updateTotalPreview() {
        // Empty or non-numeric text counts as 0. For example, 3 digits at 50 points show "3 digits
        // x ₹50 = ₹150".
        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val numDigits = selectedDigits.size
        val total = numDigits * points
        tvTotalPreview.text = "$numDigits digits x ₹$points = ₹$total"
    }

    /**
     * The colours follow only selectedSession. The alpha is lowered for an unavailable session and
     * is never raised here, which fits the availability flags only ever going to false.
     */
    fun updateSessionButtons() {
        if (selectedSession == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(Color.WHITE)
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(0xFF666666.toInt())
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(Color.WHITE)
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(0xFF666666.toInt())
        }

        // Show disabled state
        if (!isOpenSessionAvailable) {
            btnOpenSession.alpha = 0.5f
        }
        if (!isCloseSessionAvailable) {
            btnCloseSession.alpha = 0.5f
        }

        // Update digit styles
        updateDigitButtonStyles()
    }

    /**
     * The time check runs first, and it may switch sessions or close the screen. So this returns
     * before any input is read.
     */
    private fun addBulkBids() {
        if (!isSessionStillOpen(selectedSession)) return

        if (selectedDigits.isEmpty()) {
            showToast("Please select at least one digit")
            return
        }

        val points = etPoints.text.toString().toIntOrNull()
        // Zero, negative and non-numeric amounts are rejected. Text too large for an Int also
        // gives null and is rejected.
        if (etPoints.text.isEmpty() || points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Create bids for all selected digits
        var addedCount = 0
        // Loops over a copy of the selected digits, since clearSelection empties the set
        // afterwards. Each id joins one timestamp with the digit, for example 1700000000000_7, so
        // the ids differ within a single add. The same digit can be added again later as a
        // separate bid.
        for (digit in selectedDigits.toList()) {
            // type keeps the capitalised session name used for checks and display. session keeps
            // the lowercase form sent to the server.
            val bid = Bid(
                id = "${System.currentTimeMillis()}_$digit",
                digit = digit.toString(),
                points = points,
                type = selectedSession,
                session = selectedSession.lowercase()
            )
            bids.add(bid)
            addedCount++
        }

        // Refreshes the whole list, since several rows may have been appended at once.
        bidsAdapter.notifyDataSetChanged()
        showToast("$addedCount bids added!")

        // Clear selection and points
        clearSelection()
        etPoints.text.clear()

        updateDisplay()
    }

    /**
     * Switches between the empty message and the list, and shows the bid count and point sum. The
     * sum turns red when it is above currentBalance: for example, bids of 100 and 200 against a
     * balance of 250.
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

        tvTotalPoints.setTextColor(
            if (totalPoints > currentBalance) 0xFFF44336.toInt()
            else LayoutColorCompat.getPrimaryColor(resources)
        )

        // Update digit button styles
        updateDigitButtonStyles()
    }

    private fun deleteBid(bidId: String) {
        // Does nothing when the id is no longer in the list, for example after a submit has
        // already removed that bid.
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    /**
     * Needs a saved mobile number and sends it with gameName. A missing digit list becomes an
     * empty set. A thrown error is logged and leaves the earlier sets in place.
     */
    private fun fetchUsedDigitsFromServer() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf("mobile" to mobile, "game_name" to gameName)
                )
                if (response.isSuccessful) {
                    response.body()?.takeIf { it.success }?.let { data ->
                        withContext(Dispatchers.Main) {
                            // Assigned on the main thread, where the code that reads these sets
                            // also runs.
                            serverUsedOpenDigits = (data.data?.openDigits ?: emptyList()).toMutableSet()
                            serverUsedCloseDigits = (data.data?.closeDigits ?: emptyList()).toMutableSet()
                            updateDigitButtonStyles()
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SingleDigitBulk", "Failed to fetch used digits", e)
            }
        }
    }

    /**
     * For example, local Open bids on 3 and 5 plus server Open digits {5, 8} give {3, 5, 8}.
     */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val localUsed = bids.filter { it.type == session }.map { it.digit }.toSet()
        val serverUsed = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return localUsed.union(serverUsed)
    }

    /**
     * The checks run in order: the list is not empty, each bid's session is still open, and a
     * mobile number is saved. Each one stops with a toast before any network call.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        for (bid in bids) {
            // The first bid whose session time has passed stops the submit. isSessionStillOpen
            // also updates the flags and may close the screen.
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

        // The sum covers all bids before any are sent and is compared with a freshly fetched
        // balance, not with currentBalance.
        val totalPoints = bids.sumOf { it.points }.toDouble()
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bids.toList()

        // Stops a second submit while this one runs. Each exit path below enables the button
        // again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Check balance BEFORE placing bids
                val walletResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                // Stays 0.0 when the wallet call fails or returns success=false. Since every bid
                // has positive points, the submit then stops as insufficient.
                var available = 0.0
                if (walletResp.isSuccessful) {
                    walletResp.body()?.takeIf { it.success }?.let {
                        available = it.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }
                // For example, bids of 50 and 100 give 150.0, so a balance of 120.00 stops here
                // with the text "Available: ₹120.00".
                if (available < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", available)}")
                    }
                    return@launch
                }

                // Message of the first failed bid, null if all succeeded
                var failed: String? = null

                // Requests go one after another and stop at the first failure. Each placed bid
                // leaves the local list at once, so another try sends only the rest.
                for (bid in toSend) {
                    val payloadMap = mutableMapOf<String, Any>()
                    payloadMap["mobile"] = mobile
                    payloadMap["game_name"] = gameName
                    payloadMap["game_type"] = gtype.toString()
                    payloadMap["amount"] = bid.points.toDouble()
                    payloadMap["session"] = bid.session

                    // Open bids send open_digit and all others send close_digit, so each payload
                    // has only one of the two keys.
                    if (bid.type.contains("Open")) {
                        payloadMap["open_digit"] = bid.digit
                    } else {
                        payloadMap["close_digit"] = bid.digit
                    }

                    // An exception thrown here jumps to the catch below. Bids already placed stay
                    // removed, and the rest stay in the list.
                    val response = RetrofitClient.apiService.placeBid(payloadMap)
                    val (success, msg) = parseResult(response)

                    if (!success) {
                        failed = msg ?: "Failed to place bid"
                        break
                    }
                    // Removes the matching bid on the main thread, so the list shrinks by one per
                    // success and the totals follow the progress.
                    withContext(Dispatchers.Main) { bids.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                }

                // Runs after the loop, whether it finished or broke early; the value of failed
                // decides between finishing and staying.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    if (failed == null) {
                        showToast(getString(R.string.bet_placed_success))
                        // The screen closes only when every bid succeeded. On failure the bids
                        // not yet placed stay for another try.
                        finish()
                    } else {
                        showToast(failed)
                    }
                }
            } catch (e: Exception) {
                // Errors from any request in the try land here. The button is restored, the
                // message is shown, and the screen stays open.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    // ===============================
    // TIMER & SESSION AVAILABILITY
    // ===============================

    private fun checkSessionAvailability(): Boolean {
        // A session counts as over once the current time reaches its time, and an equal time
        // counts as over. When only one session remains it becomes selected. When both are off,
        // the selection is left as it is and false is returned.
        val currentTime = java.time.LocalTime.now()
        val openLocal = parseTimeString(openTime)
        val closeLocal = parseTimeString(closeTime)

        if (openLocal != null) {
            if (currentTime.isAfter(openLocal) || currentTime == openLocal) isOpenSessionAvailable = false
        }
        if (closeLocal != null) {
            if (currentTime.isAfter(closeLocal) || currentTime == closeLocal) isCloseSessionAvailable = false
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }
        return true
    }

    /**
     * Matches with contains, so the type strings Open and Close both work. Reaching the Open time
     * also selects Close if Close is still available. If the session being checked passes but both
     * flags are already false, the screen closes.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = java.time.LocalTime.now()
        val openLocal = parseTimeString(openTime)
        val closeLocal = parseTimeString(closeTime)

        if (session.contains("Open") && openLocal != null &&
            (currentTime.isAfter(openLocal) || currentTime == openLocal)
        ) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            return false
        }
        if (session.contains("Close") && closeLocal != null &&
            (currentTime.isAfter(closeLocal) || currentTime == closeLocal)
        ) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Trims and upper-cases the text, then tries the four formatters in order and returns the
     * first result that parses. If none parse, it returns null, which callers treat as no time
     * limit.
     */
    private fun parseTimeString(time: String): java.time.LocalTime? {
        return try {
            val trimmedTime = time.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
                DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
                DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
                TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try { return java.time.LocalTime.parse(trimmedTime, formatter) } catch (_: Exception) {}
            }
            null
        } catch (e: Exception) { null }
    }

    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the selected session's time in whole seconds, because Duration.seconds drops
     * the fraction: 90.7 seconds left becomes 90000 ms. A missing, unparsable or passed time shows
     * 00:00:00 in the error colour and starts no timer.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = java.time.LocalTime.now()
        val targetLocal = if (selectedSession == "Open") parseTimeString(openTime) else parseTimeString(closeTime)

        var millisLeft: Long = 0
        if (targetLocal != null && currentTime.isBefore(targetLocal)) {
            millisLeft = java.time.Duration.between(currentTime, targetLocal).seconds * 1000
        }

        if (millisLeft <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millisLeft, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3725000 ms is 3725 seconds and shows as 01:02:05. Below 300 seconds
                // the text takes the error colour.
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)
                val color = if (seconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, color))
            }
            // When Open ends and Close is still available, it switches to Close and starts a new
            // countdown without closing the screen. Otherwise it marks the session off, shows why
            // and finishes the activity.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, R.color.error))
                val msg = if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                        return
                    } else getString(R.string.market_fully_closed)
                } else {
                    isCloseSessionAvailable = false
                    "Close session closed! Market is now fully closed."
                }
                showToast(msg)
                finish()
            }
        }.start()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so onFinish cannot run after the activity is destroyed.
        countDownTimer?.cancel()
    }

    // ===============================
    // BIDS ADAPTER
    // ===============================
    class BidsAdapter(
        private val bids: MutableList<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        /**
         * An inner class, so bind can reach the adapter's onDelete callback.
         */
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
                // now shows, by id.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        /**
         * Reads the shared list directly, so the count follows changes to bids once the adapter is
         * notified.
         */
        override fun getItemCount() = bids.size
    }
}
