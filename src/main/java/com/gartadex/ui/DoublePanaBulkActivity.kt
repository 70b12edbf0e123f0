/*
 * Lets the user tap digits 0–9 and expands each tapped digit into its nine panas from a fixed
 * table. It then places one bid per pana, all with the same points amount, for the chosen Open or
 * Close session. onCreate reads the game and its session times from the intent, works out which
 * sessions are still open, binds the views and starts a countdown toward the selected session's
 * time. Digit taps, chip removals and clearing all change selectedDigits and selectedPanas, then
 * refresh the digit styles, the digit label, the chip grid and the totals, in that order.
 * Submission checks the session time again, fetches the wallet balance on an IO coroutine, then
 * posts the bids one at a time.
 */
package com.gartadex.ui

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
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
import androidx.recyclerview.widget.GridLayoutManager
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
import java.time.Duration
import java.time.LocalTime
import java.util.Date
import java.util.Locale

/**
 * Screen state lives in plain fields read and written from the main thread. The exceptions are
 * fetchBalance, which writes currentBalance from an IO coroutine, and the bid loop, which hands
 * each chip removal back to the main thread.
 */
class DoublePanaBulkActivity : BaseLocaleActivity() {

    private lateinit var prefManager: PrefManager

    private var gameId: Int = 0
    private var gameName: String = ""
    private var gameType: String = ""
    /**
     * Sent as the "game_type" field of every bid. gameType is only shown in the header.
     */
    private var gtype: Int = 4
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * Holds the only running countdown. updateTimer cancels it before making a new one, so
     * switching sessions never leaves two timers ticking.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * These start true and are only ever set to false: by the intent flags, by the time checks, or
     * when a countdown ends.
     */
    private var isOpenSessionAvailable = true
    private var isCloseSessionAvailable = true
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

    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView

    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    /**
     * Digit to its grid button. Filled by setupDigitGrid, which must run before any style refresh.
     */
    private lateinit var digitButtons: Map<Int, TextView>

    private lateinit var panaAdapter: PanaChipAdapter

    /**
     * Digits whose panas were added. A digit is dropped when it is tapped again or when its last
     * pana chip is removed.
     */
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * This same list object is handed to PanaChipAdapter, so every change here shows up in the
     * grid after notifyDataSetChanged. It stays sorted and holds no duplicates.
     */
    private val selectedPanas = mutableListOf<String>()
    /**
     * Holds exactly "Open" or "Close". It is compared case-sensitively in updateSessionButtons and
     * updateTimer, and lowercased when sent.
     */
    private var selectedSession = "Open"
    /**
     * Stays 0.0 until fetchBalance succeeds, so any positive total shows in the warning colour
     * until then.
     */
    private var currentBalance: Double = 0.0

    companion object {
        /**
         * Each key 0–9 maps to nine three-character panas. Some lists are not in ascending order
         * (key 6 has "600" second), which is why toggleDigitSelection sorts after adding.
         */
        val DOUBLE_PANA_MAP: Map<Int, List<String>> = mapOf(
            1 to listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"),
            2 to listOf("110", "200", "228", "255", "336", "499", "660", "688", "778"),
            3 to listOf("166", "229", "300", "337", "355", "445", "599", "779", "788"),
            4 to listOf("112", "220", "266", "338", "400", "446", "455", "699", "770"),
            5 to listOf("113", "122", "177", "339", "366", "447", "500", "799", "889"),
            6 to listOf("114", "600", "277", "330", "448", "466", "556", "880", "899"),
            7 to listOf("115", "133", "188", "223", "377", "449", "557", "566", "700"),
            8 to listOf("116", "224", "233", "288", "440", "477", "558", "800", "990"),
            9 to listOf("117", "144", "199", "225", "388", "559", "577", "667", "900"),
            0 to listOf("118", "226", "244", "299", "334", "488", "550", "668", "677"),
        )
    }

    /**
     * The order matters: session availability is settled before initViews styles the session
     * buttons, and the views must be bound before the grid, listeners, timer and totals touch
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_double_pana_bulk)

        prefManager = PrefManager(this)
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Double Pana Bulk"
        gtype = intent.getIntExtra("gtype", 4)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // A close-only launch marks Open unavailable before the time check runs.
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        // This runs after the close-only check, so for a Starline game the selection ends up
        // "Open" even when close_session_only was also set.
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Its Boolean result is not read here. Only its side effects on the availability flags and
        // selectedSession are used.
        checkSessionAvailability()
        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()
    }

    /**
     * A session counts as gone once the clock is at or past its time. A time that is blank or
     * fails to parse gives null, and that session stays available. For example, with open "10:00
     * AM" and close "12:00 PM", at 11:00 Open is marked unavailable and the selection moves to
     * "Close".
     */
    private fun checkSessionAvailability(): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (openTimeObj != null && (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeObj != null && (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj)) {
            isCloseSessionAvailable = false
        }

        when {
            // Returns false only when neither session is left, and selectedSession is then left as
            // it was.
            !isOpenSessionAvailable && !isCloseSessionAvailable -> return false
            !isOpenSessionAvailable && isCloseSessionAvailable -> selectedSession = "Close"
            isOpenSessionAvailable && !isCloseSessionAvailable -> selectedSession = "Open"
        }
        return true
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

        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)

        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Starts the network request as soon as tvBalance is bound. The balance text and the total
        // colour update later, when the response arrives.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Select digit to add all its Double Panas"

        // Shows the device's current date in its default locale. It is not read back when bids are
        // placed.
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())

        updateSessionButtons()
    }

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

        // Each listener captures its own digit, so a tap toggles exactly that digit's panas.
        digitButtons.forEach { (digit, btn) ->
            btn.setOnClickListener {
                toggleDigitSelection(digit)
            }
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets the live selectedPanas list and a callback. A chip's remove button goes
        // through removePana, which keeps the digit selection consistent.
        panaAdapter = PanaChipAdapter(selectedPanas) { pana ->
            removePana(pana)
        }
        // The chips are laid out six per row.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // A closed session's button stays tappable but only shows a toast. On a valid switch the
        // countdown is restarted toward the newly selected session's time.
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
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Tapping a selected digit removes all its panas; tapping an unselected one adds any of its
     * panas not already listed. For example, tapping 1 on an empty selection adds nine chips, and
     * tapping 1 again empties the list.
     */
    private fun toggleDigitSelection(digit: Int) {
        val isSelected = digit in selectedDigits
        // Every key 0–9 is in the map, so the empty fallback is never used for the grid buttons.
        val digitPanas = DOUBLE_PANA_MAP[digit] ?: emptyList()

        if (isSelected) {
            selectedDigits.remove(digit)
            selectedPanas.removeAll(digitPanas)
        } else {
            selectedDigits.add(digit)
            digitPanas.forEach { pana ->
                if (pana !in selectedPanas) {
                    selectedPanas.add(pana)
                }
            }
        }

        // Panas are sorted as strings. They are all three characters long, so this matches numeric
        // order: "100" comes before "119".
        if (selectedPanas.size > 1) {
            selectedPanas.sort()
        }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Called both from a chip's remove button and from the bid loop after each successful bid, in
     * both cases on the main thread.
     */
    private fun removePana(pana: String) {
        selectedPanas.remove(pana)
        // A digit stays selected only while at least one of its panas is still in the list
        val stillActiveDigits = selectedDigits.filter { digit ->
            DOUBLE_PANA_MAP[digit]?.any { it in selectedPanas } == true
        }.toSet()
        // Deselects the digits that no longer have any pana in the list. After removing all nine
        // panas of digit 1 one by one, digit 1 deselects on the last removal.
        selectedDigits.removeAll(selectedDigits - stillActiveDigits)
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun clearSelection() {
        selectedDigits.clear()
        selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Repaints all ten buttons each time instead of only the changed one, so the styles always
     * match selectedDigits after any kind of change.
     */
    private fun updateDigitButtonStyles() {
        digitButtons.forEach { (digit, btn) ->
            if (digit in selectedDigits) {
                btn.setBackgroundResource(R.drawable.digit_button_selected)
                btn.setTextColor(Color.WHITE)
            } else {
                btn.setBackgroundResource(R.drawable.digit_button_bg)
                btn.setTextColor(getColor(R.color.primary))
            }
        }
    }

    /**
     * Sorts for display only. The set itself is unordered, so {7, 2} shows as "2, 7".
     */
    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) {
            getString(R.string.bid_none)
        } else {
            selectedDigits.sorted().joinToString(", ")
        }
    }

    /**
     * Recomputes the chip count and the cost preview from the current list and points field. It is
     * called after every selection change, on every keystroke and when the balance arrives.
     */
    private fun updateDisplay() {
        val panaCount = selectedPanas.size

        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        tvPanaCount.text = "$panaCount Panas"
        tvTotalPanas.text = panaCount.toString()

        val ptsText = etPoints.text.toString()
        // A blank or non-numeric points field counts as 0, so the preview shows ₹0 and does not
        // fail.
        val pts = ptsText.toIntOrNull() ?: 0
        // The count is multiplied as a Long so a large points value cannot overflow Int. For
        // example, 18 panas × 50 points gives ₹900.
        val total = panaCount * pts.toLong()
        tvTotalPreview.text = "$panaCount Panas x ₹$pts = ₹$total"
        tvTotalPoints.text = "₹$total"

        // The total turns red when it exceeds the last fetched balance. This only warns the user;
        // submitBids fetches the balance again and checks that one.
        tvTotalPoints.setTextColor(
            if (total > currentBalance) {
                0xFFF44336.toInt()
            } else {
                LayoutColorCompat.getPrimaryColor(resources)
            }
        )
    }

    /**
     * Only afterTextChanged is used, so the totals follow every edit of the points field.
     */
    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDisplay()
            }
        })
    }

    /**
     * Without a stored mobile number nothing is fetched and the balance stays 0.0. Any network or
     * parsing error is swallowed, leaving the earlier value in place.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful && response.body()?.success == true) {
                    // Thousands separators are removed before parsing, so "1,250" becomes 1250.0.
                    // A missing or unparseable balance becomes 0.0.
                    currentBalance =
                        response.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    // Views may only be touched on the main thread, so the label and the total
                    // colour are updated there after the field is set.
                    withContext(Dispatchers.Main) {
                        tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                        updateDisplay()
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Checks run in order: at least one pana, a positive whole-number amount, the selected session
     * still open, a stored mobile number. Only then is the button disabled and the network work
     * started.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Double Panas")
            return
        }
        val ptsText = etPoints.text.toString()
        val ptsNum = ptsText.toIntOrNull()
        // Rejects a blank field, non-numbers such as "5.5", and values of zero or below.
        if (ptsText.isEmpty() || ptsNum == null || ptsNum <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }
        // isSessionStillOpen shows its own toast and may switch the session or close the screen,
        // so this path just stops.
        if (!isSessionStillOpen(selectedSession)) return

        val mobileTrim = prefManager.getMobile()?.trim()
        if (mobileTrim.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // For example, 18 panas at 10 points each need a balance of at least 180.
        val totalPoints = selectedPanas.size * ptsNum.toLong()
        // The panas as they stand now; the chips may change on the main thread while these are sent.
        val toSend = selectedPanas.toList()
        // The button is disabled while the requests run so a second tap cannot start another
        // batch. Every exit path of the coroutine turns it back on.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The balance is fetched again right before bidding instead of trusting the value
                // shown on screen.
                val balResponse =
                    RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobileTrim))
                // This is a local value that hides the field of the same name. The field and the
                // balance label are not updated here. A failed response counts as a balance of
                // 0.0, which makes any positive total insufficient.
                val currentBalance =
                    if (balResponse.isSuccessful && balResponse.body()?.success == true) balResponse.body()?.data?.balance?.replace(
                        ",",
                        ""
                    )?.toDoubleOrNull() ?: 0.0 else 0.0
                if (currentBalance < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBalance)}")
                    }
                    return@launch
                }

                var successCount = 0
                var failureMsg: String? = null

                // Bids are sent one by one, one request per pana, and sending stops at the first
                // failure. Bids already placed stay placed, and successCount reports how many
                // there were; each placed pana leaves the chips, so another try sends only the rest.
                for (pana in toSend) {
                    // Each bid carries the same amount and session. Only the pana number changes
                    // between requests.
                    val bidData = mutableMapOf<String, Any>(
                        "mobile" to mobileTrim,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to ptsNum.toDouble(),
                        "session" to selectedSession.lowercase()
                    )

                    // The pana goes under "open_panna" or "close_panna" depending on the session;
                    // the other key is left out.
                    if (selectedSession.equals("Open", ignoreCase = true)) bidData["open_panna"] =
                        pana else bidData["close_panna"] = pana

                    val response = RetrofitClient.apiService.placeBid(bidData)
                    // A transport error or a non-2xx response throws or reports failure. Either
                    // way the loop stops and is handled below.
                    val (success, message) = parseResult(response)

                    if (success) {
                        successCount++
                        withContext(Dispatchers.Main) { removePana(pana) }
                    } else {
                        failureMsg = message ?: "Failed to place bid"
                        break
                    }
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    // The screen closes only when every pana was placed. On a partial failure it
                    // stays open with the panas not yet placed.
                    if (failureMsg == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else if (successCount > 0) {
                        showToast("$successCount bids placed. Error: $failureMsg")
                    } else {
                        showToast(failureMsg)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * A 2xx response counts as success unless its body is a map whose "success" is false. A body
     * that is not a map, or has no "success" key, counts as success with no message. For example,
     * {"success": false, "message": "Low balance"} gives (false, "Low balance").
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        return if (response.isSuccessful) {
            val body = response.body()
            val bodyMap = body as? Map<*, *>
            val resultSuccess = (bodyMap?.get("success") as? Boolean) ?: true
            val message = bodyMap?.get("message") as? String
            Pair(resultSuccess, message)
        } else {
            // Non-2xx responses use the HTTP reason phrase from the raw response as the message.
            Pair(false, "Failed: ${response.raw().message}")
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The selected button is filled and the other is outlined. A session that is unavailable is
     * also dimmed whether or not it is selected.
     */
    private fun updateSessionButtons() {
        val isOpen = selectedSession == "Open"
        val activeBtn = if (isOpen) btnOpenSession else btnCloseSession
        val inactiveBtn = if (isOpen) btnCloseSession else btnOpenSession

        activeBtn.setBackgroundResource(R.drawable.session_btn_selected)
        activeBtn.setTextColor(Color.WHITE)
        inactiveBtn.setBackgroundResource(R.drawable.session_btn_unselected)
        inactiveBtn.setTextColor(Color.parseColor("#666666"))

        // Alpha is only ever lowered, never put back. That matches the availability flags, which
        // never return to true on this screen.
        if (!isOpenSessionAvailable) {
            btnOpenSession.alpha = 0.5f
        }
        if (!isCloseSessionAvailable) {
            btnCloseSession.alpha = 0.5f
        }
    }

    /**
     * Kept as a separate entry point from onCreate. It simply starts the countdown for the current
     * session.
     */
    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the selected session's time on today's clock. The time is parsed fresh on
     * every call, so a switch of session picks up the other target.
     */
    private fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        val targetTimeObj =
            parseTimeString(if (selectedSession == "Open") openTime else closeTime)

        // Stays 0 when the time cannot be parsed or has already passed. The timer then shows
        // 00:00:00 in the error colour and no CountDownTimer is started.
        var millisUntil: Long = 0
        if (targetTimeObj != null && currentTime.isBefore(targetTimeObj)) {
            val duration = Duration.between(currentTime, targetTimeObj)
            val seconds = duration.seconds
            if (seconds > 0) {
                // Duration.seconds drops the fraction, so 90.7 seconds left gives 90000 ms.
                millisUntil = seconds * 1000
            }
        }

        if (millisUntil <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        // Ticks once a second. Each tick recomputes the display from the remaining milliseconds
        // rather than counting down on its own.
        countDownTimer = object : CountDownTimer(millisUntil, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3,725,000 ms left is 3725 s, which shows as 01:02:05.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                // The timer text turns to the error colour in the last five minutes (under 300
                // seconds).
                tvTimer.setTextColor(
                    ContextCompat.getColor(
                        this@DoublePanaBulkActivity,
                        if (totalSeconds < 300) R.color.error else R.color.primary
                    )
                )
            }

            // When Open runs out and Close is still available, the screen switches to Close and
            // starts a new countdown. In every other case it marks the session gone, shows a
            // message and closes the screen.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@DoublePanaBulkActivity, R.color.error))
                val msg = if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                        return
                    }
                    getString(R.string.market_fully_closed)
                } else {
                    isCloseSessionAvailable = false
                    "Close session closed! Market is now fully closed."
                }
                showToast(msg)
                finish()
            }
        }.start()
    }

    /**
     * Called just before bidding, because the countdown alone does not stop a submit at the exact
     * moment the time passes. It returns false after a toast whenever the requested session's time
     * has been reached. It also returns false when neither session remains, and then it closes the
     * screen.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openTimeObj != null &&
            (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj)
        ) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            // The selection moves to Close only when Close is still available, so the user's next
            // tap on Submit targets that session.
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            return false
        }
        if (session.equals("Close", ignoreCase = true) && closeTimeObj != null &&
            (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj)
        ) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        // Reached only when the requested session is still within its time but both flags were
        // already false.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Returns null for blank or unrecognised input. Callers treat null as "no deadline", which
     * keeps a session available.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // The text is trimmed and uppercased under English rules, so letter case and stray
            // spaces in the intent value do not change which formatter matches.
            val normalized = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
                DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
                DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
                TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
            )
            // The formatters are tried in order and the first successful parse is returned. Each
            // failure is caught so the next one can be tried.
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(normalized, formatter)
                } catch (_: Exception) {
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Back just closes the screen, the same as the toolbar back button.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * The timer is cancelled so that no later tick or onFinish touches views or calls finish on a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Shows the activity's live selectedPanas list. The adapter copies nothing, so it relies on
     * the activity calling notifyDataSetChanged after every change.
     */
    inner class PanaChipAdapter(
        private val panas: MutableList<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_chip, parent, false)
            return ChipViewHolder(view)
        }

        /**
         * Positions index straight into the shared list, so the list must not change between a
         * change and the matching notify.
         */
        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            val pana = panas[position]
            holder.bind(pana)
        }

        override fun getItemCount(): Int = panas.size

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            /**
             * The remove listener is set again on every bind so a recycled chip removes the pana
             * it now shows, not the one it showed before.
             */
            fun bind(pana: String) {
                tvPanaNumber.text = pana
                btnRemove.setOnClickListener { onRemove(pana) }
            }
        }
    }
}
