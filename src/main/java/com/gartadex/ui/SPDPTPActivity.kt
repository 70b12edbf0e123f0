/*
 * Lets a user build a list of three-digit panas for one digit (0–9) and one or more types (SP, DP,
 * TP), set the same points on each, and submit them as bids for the Open or Close session of a
 * game. onCreate reads the game from the intent and works out which sessions are still open from
 * the clock and two flags, then wires the views. fetchPanas fills selectedPanas from the companion
 * maps; that same list backs PanaChipAdapter, and every change to it ends in updateDisplay, which
 * recomputes counts and totals. A CountDownTimer counts down to the selected session's time and,
 * when it ends, disables that session and may switch to Close. submitBids checks everything again
 * and hands a copy of the list to a background coroutine.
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gartadex.R

import app.compat.LayoutColorCompat
import app.background.PrefManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Response

import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Needs the extras game_id, game_name, game_type, open_time, close_time, is_starline and
 * close_session_only; missing strings fall back to defaults, and a missing time turns off every
 * clock check for that session.
 */
class SPDPTPActivity : BaseLocaleActivity() {

    // Views
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    /**
     * The lateinit views are filled only in initViews, so any method that touches them, such as
     * updateDisplay or updateSessionButtons, must not run before initViews.
     */
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var cbSinglePana: CheckBox
    private lateinit var cbDoublePana: CheckBox
    private lateinit var cbTriplePana: CheckBox
    private lateinit var etDigit: EditText
    private lateinit var btnFetchPanas: Button
    private lateinit var btnClearAll: TextView
    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView
    private lateinit var tvPanaBreakdown: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    /**
     * Created in setupRecyclerView around selectedPanas itself, so the adapter reads the same list
     * the activity changes; each change must be followed by a notify call.
     */
    private lateinit var panaAdapter: PanaChipAdapter

    // Data
    private var gameId: Int = 0
    private var isStarline: Boolean = false
    /**
     * Each entry is a pana string plus a type code: 3 is SP, 4 is DP, 5 is TP, as PanaChipAdapter
     * labels them. fetchPanas keeps at most one entry per pana string and keeps the list sorted by
     * numeric value.
     */
    internal val selectedPanas = mutableListOf<PanaWithType>()
    /**
     * Holds "Open" or "Close". Most checks compare the exact string, so any other spelling is
     * treated as Close by updateSessionButtons and updateTimer.
     */
    internal var selectedSession = "Open"
    private lateinit var prefManager: PrefManager
    /**
     * Starts at 0.0, so updateDisplay shows any non-zero total in red until the balance is set.
     */
    internal var currentBalance: Double = 0.0
    internal var gameName = ""
    private var gameType = ""
    private var openTime: String = ""
    private var closeTime: String = ""
    private var countDownTimer: CountDownTimer? = null
    /**
     * In this class these flags are only ever changed from true to false, by the intent flags, the
     * clock checks or the timer's onFinish. A false flag dims the matching button and blocks
     * selecting that session.
     */
    internal var isOpenSessionAvailable: Boolean = true
    internal var isCloseSessionAvailable: Boolean = true
    // Track used digits from server
    internal var serverUsedOpenDigits: Set<String> = mutableSetOf()
    internal var serverUsedCloseDigits: Set<String> = mutableSetOf()

    /**
     * Each map is keyed by the digits 0 to 9 and read by fetchPanas with the digit the user types.
     * SP lists hold 12 panas, DP lists 9 and TP lists 1, so one digit with all three types checked
     * gives 22 panas.
     */
    companion object {
        // SP (Single Pana) mapping: Digit -> List of 3-digit panas
        val SINGLE_PANA_MAP = mapOf(
            1 to listOf("128", "137", "146", "236", "245", "290", "380", "470", "489", "560", "579", "678"),
            2 to listOf("129", "138", "147", "156", "237", "246", "345", "390", "480", "570", "589", "679"),
            3 to listOf("120", "139", "148", "157", "238", "247", "256", "346", "490", "580", "670", "689"),
            4 to listOf("130", "149", "158", "167", "239", "248", "257", "347", "356", "590", "680", "789"),
            5 to listOf("140", "159", "168", "230", "249", "258", "267", "348", "357", "456", "690", "780"),
            6 to listOf("123", "150", "169", "178", "240", "259", "268", "349", "358", "367", "457", "790"),
            7 to listOf("124", "160", "179", "250", "269", "278", "340", "359", "368", "458", "467", "890"),
            8 to listOf("125", "134", "170", "189", "260", "279", "350", "369", "378", "459", "468", "567"),
            9 to listOf("126", "135", "180", "234", "270", "289", "360", "379", "450", "469", "478", "568"),
            0 to listOf("127", "136", "145", "190", "235", "280", "370", "389", "460", "479", "569", "578")
        )

        // DP (Double Pana) mapping: Digit -> List of 3-digit panas
        val DOUBLE_PANA_MAP = mapOf(
            1 to listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"),
            2 to listOf("110", "200", "228", "255", "336", "499", "660", "688", "778"),
            3 to listOf("166", "229", "300", "337", "355", "445", "599", "779", "788"),
            4 to listOf("112", "220", "266", "338", "400", "446", "455", "699", "770"),
            5 to listOf("113", "122", "177", "339", "366", "447", "500", "799", "889"),
            6 to listOf("114", "600", "277", "330", "448", "466", "556", "880", "899"),
            7 to listOf("115", "133", "188", "223", "377", "449", "557", "566", "700"),
            8 to listOf("116", "224", "233", "288", "440", "477", "558", "800", "990"),
            9 to listOf("117", "144", "199", "225", "388", "559", "577", "667", "900"),
            0 to listOf("118", "226", "244", "299", "334", "488", "550", "668", "677")
        )

        // TP (Triple Pana) mapping: Digit -> List of 3-digit panas
        val TRIPLE_PANA_MAP = mapOf(
            0 to listOf("000"),
            1 to listOf("777"),
            2 to listOf("444"),
            3 to listOf("111"),
            4 to listOf("888"),
            5 to listOf("555"),
            6 to listOf("222"),
            7 to listOf("999"),
            8 to listOf("666"),
            9 to listOf("333")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_dp_tp)


        prefManager = PrefManager(this)

        // A missing game_id leaves 0; nothing in this class checks it.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "SP DP TP"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        // The two session flags are applied in order, so is_starline wins. If both are set, both
        // sessions become unavailable and selectedSession stays "Open".
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }
        // Runs before initViews because it only changes flags and selectedSession; initViews then
        // calls updateSessionButtons, which draws the result.
        checkSessionAvailability()

        // Order matters: views must exist before the adapter is attached, and the adapter must
        // exist before anything calls clearSelection or removePana. updateDisplay runs last, once
        // the views and the points watcher are ready.
        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        fetchUsedDigitsFromServer()

        updateDisplay()
    }

    /**
     * Can only clear availability, never restore it. When one session is left it selects that one;
     * when both are still open it keeps the current choice. It returns false only when both are
     * closed, and onCreate ignores the result.
     */
    private fun checkSessionAvailability(): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        // "At or after" closes the session. With an open time of 11:00 AM, the Open session is
        // already unavailable at exactly 11:00:00.
        if (openTimeObj != null) {
            if (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj) {
                isOpenSessionAvailable = false
            }
        }
        if (closeTimeObj != null) {
            if (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj) {
                isCloseSessionAvailable = false
            }
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false

        when {
            !isOpenSessionAvailable && isCloseSessionAvailable -> selectedSession = "Close"
            isOpenSessionAvailable && !isCloseSessionAvailable -> selectedSession = "Open"
        }
        return true
    }

    /**
     * Tries four patterns in turn and returns the first that parses. For example "9:30 pm" becomes
     * "9:30 PM", fails "hh:mm a" because the hour has one digit, then matches "h:mm a" as 21:30.
     * An empty or unreadable string gives null, and every caller then skips that session's time
     * check.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // The AM/PM pattern letter in the English locale matches "AM" and "PM", so the input
            // is upper-cased first to accept lowercase input.
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formats = listOf(
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH)
            )
            for (f in formats) {
                try { return LocalTime.parse(cleanTime, f) } catch (_: Exception) {}
            }
            // None of the four patterns matched.
            null
        } catch (_: Exception) { null }
    }

    // ===== FETCH USED DIGITS FROM SERVER =====
    internal fun fetchUsedDigitsFromServer() {
        // Without a stored mobile number nothing is requested, and the server digit sets stay as
        // they are.
        val mobile = prefManager.mobile?.trim() ?: return

        // Runs on the IO dispatcher. The job is tied to lifecycleScope, so it is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            requestUsedDigits(mobile)
        }
    }

    // ===== GET USED SP DIGITS FOR CURRENT SESSION =====
    /**
     * Auto calculates used SP (single pana) digits from selected panas
     * Single pana formula: sum of all 3 digits % 10
     * Examples:
     *   "256" → 2+5+6 = 13 → 13 % 10 = 3
     *   "128" → 1+2+8 = 11 → 11 % 10 = 1
     */
    private fun getUsedSPDigitsForSession(session: String): Set<String> {
        // Requires each SP pana to have at least three decimal digits; otherwise indexing or
        // digitToInt throws. The panas that fetchPanas adds always come from the three-digit maps.
        val spDigits = mutableSetOf<String>()

        // Calculate SP digits from currently selected panas
        for (panaWithType in selectedPanas) {
            if (panaWithType.type == 3) { // SP
                val pana = panaWithType.pana
                val digit1 = pana[0].digitToInt()
                val digit2 = pana[1].digitToInt()
                val digit3 = pana[2].digitToInt()
                val sum = digit1 + digit2 + digit3
                // Collected in a set, so panas with the same digit count once. "128" and "137"
                // both give 1, and merged with server digits {"1","4"} the result has size 2.
                spDigits.add((sum % 10).toString())
            }
        }

        // Merge with server used digits
        return spDigits + (if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits)
    }

    // ===== SUBMIT BIDS WITH SP DIGITS =====
    private fun submitBids() {
        // Checks run in this order: a selection exists, points are valid, the session is still
        // open by the clock, then a mobile number is present. The first check that fails shows a
        // toast and stops the submit.
        if (selectedPanas.isEmpty()) {
            showToast("Please fetch panas first")
            return
        }

        val pointsText = etPoints.text.toString().trim()
        // toIntOrNull also rejects text that is too large for an Int, such as "99999999999", so
        // the later toInt calls cannot throw.
        if (pointsText.isEmpty() || pointsText.toIntOrNull() == null || pointsText.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Checks the clock again at submit time, separately from the countdown, so a session that
        // passed its time without the timer noticing is still refused.
        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.mobile?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        val points = pointsText.toInt()
        // Multiplied as Long so a large points value times the pana count cannot overflow Int. For
        // example, 22 panas at 50 points gives 1100.
        val totalPoints = selectedPanas.size * points.toLong()
        // The panas as they stand now; the chips may change on the main thread while these are sent.
        val toSend = selectedPanas.toList()

        // Disabled before the coroutine starts so a second tap cannot send the same bids twice
        // while the first request runs.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            submitBids(mobile, totalPoints, points, toSend)
        }
    }

    /**
     * A non-2xx response fails with the HTTP message. For a 2xx response, success is read from a
     * map body's "success" key and defaults to true when the body is not a map or the key is
     * missing or not a Boolean.
     */
    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return false to "Failed: ${response.message()}"
        }
        val body = response.body()
        val success = (body as? Map<*, *>)?.get("success") as? Boolean ?: true
        val message = (body as? Map<*, *>)?.get("message") as? String
        return success to message
    }

    /**
     * Six chips per row, so the 22 panas of one digit with all types take four rows.
     */
    private fun setupRecyclerView() {
        // Each chip's remove button calls removePana with the item bound to it, not with a
        // position.
        panaAdapter = PanaChipAdapter(selectedPanas) { removePana(it) }
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        cbSinglePana = findViewById(R.id.cbSinglePana)
        cbDoublePana = findViewById(R.id.cbDoublePana)
        cbTriplePana = findViewById(R.id.cbTriplePana)
        etDigit = findViewById(R.id.etDigit)
        btnFetchPanas = findViewById(R.id.btnFetchPanas)
        btnClearAll = findViewById(R.id.btnClearAll)
        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)
        tvPanaBreakdown = findViewById(R.id.tvPanaBreakdown)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Starts an async balance request; it returns without doing anything when no mobile number
        // is stored.
        fetchBalance()
        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_spdp)

        // Uses the device locale, so the month abbreviation follows the user's language.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
        updateSessionButtons()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // A closed session only shows a toast and keeps the current selection. Switching sessions
        // clears the panas and restarts the countdown for the new session's time.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            clearSelection()
            updateSessionButtons()
            updateDisplay()
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            clearSelection()
            updateSessionButtons()
            updateDisplay()
            updateTimer()
        }

        btnFetchPanas.setOnClickListener { fetchPanas() }
        btnClearAll.setOnClickListener { clearSelection() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Recomputes the totals after every edit, including when the field is cleared.
     */
    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    /**
     * The typed digit is parsed as a number, so "05" is accepted as 5. SP panas are added first,
     * then DP, then TP, and a pana already in the list is skipped.
     */
    private fun fetchPanas() {
        val digitText = etDigit.text.toString().trim()
        if (digitText.isEmpty()) { showToast("Please enter a digit (0-9)"); return }

        val digit = digitText.toIntOrNull()
        if (digit == null || digit !in 0..9) { showToast("Please enter a valid digit (0-9)"); return }

        if (!cbSinglePana.isChecked && !cbDoublePana.isChecked && !cbTriplePana.isChecked) {
            showToast("Please select at least one pana type (SP, DP, or TP)"); return
        }

        var addedCount = 0

        if (cbSinglePana.isChecked) {
            val panas = SINGLE_PANA_MAP[digit] ?: emptyList()
            for (pana in panas) {
                // Duplicates are detected by pana string alone, whatever the type, so the first
                // type to add a pana keeps it. SP is added before DP and DP before TP.
                if (!selectedPanas.any { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 3))
                    addedCount++
                }
            }
        }

        if (cbDoublePana.isChecked) {
            val panas = DOUBLE_PANA_MAP[digit] ?: emptyList()
            for (pana in panas) {
                if (!selectedPanas.any { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 4))
                    addedCount++
                }
            }
        }

        if (cbTriplePana.isChecked) {
            val panas = TRIPLE_PANA_MAP[digit] ?: emptyList()
            for (pana in panas) {
                if (!selectedPanas.any { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 5))
                    addedCount++
                }
            }
        }

        // Sorted by numeric value, so "000" comes first as 0. Because the whole order can change,
        // the adapter is refreshed in full below.
        if (selectedPanas.size > 1) {
            selectedPanas.sortBy { it.pana.toIntOrNull() ?: 0 }
        }

        panaAdapter.notifyDataSetChanged()
        etDigit.text.clear()
        updateDisplay()

        // addedCount counts only new entries, so fetching the same digit and types a second time
        // shows the "already added" toast.
        if (addedCount > 0) {
            showToast("$addedCount panas added for digit $digit")
        } else {
            showToast("All panas for digit $digit are already added")
        }
    }

    /**
     * Removes the first entry equal to the one whose chip was tapped.
     */
    internal fun removePana(pana: PanaWithType) {
        selectedPanas.remove(pana)
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Called when switching session, from Clear All and when the timer moves from Open to Close,
     * so panas never carry over between sessions.
     */
    private fun clearSelection() {
        selectedPanas.clear()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    // ===== UPDATE DISPLAY WITH SP DIGITS =====
    internal fun updateDisplay() {
        // Recomputes everything from selectedPanas and the points field, so it can be called after
        // any change in any order.
        val totalPanas = selectedPanas.size
        if (totalPanas == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        val spCount = selectedPanas.count { it.type == 3 }
        val dpCount = selectedPanas.count { it.type == 4 }
        val tpCount = selectedPanas.count { it.type == 5 }

        tvPanaCount.text = "$totalPanas Panas"

        // Show SP digit info
        val usedSPDigits = getUsedSPDigitsForSession(selectedSession)
        // The SP digit count covers the selected session, merging the current selection with the
        // server digits.
        tvPanaBreakdown.text = "SP: $spCount | DP: $dpCount | TP: $tpCount | SP Digits: ${usedSPDigits.size}"

        tvTotalPanas.text = totalPanas.toString()

        val pointsText = etPoints.text.toString()
        // Text that is not a valid number counts as 0 points, so the preview shows a total of 0
        // instead of failing.
        val points = if (pointsText.isEmpty()) 0 else pointsText.toIntOrNull() ?: 0
        val totalPoints = totalPanas * points.toLong()
        tvTotalPreview.text = "$totalPanas Panas x ₹$points = ₹$totalPoints"
        tvTotalPoints.text = "₹$totalPoints"

        // Highlight the total in red when it exceeds the balance
        val balanceColor = if (totalPoints.toDouble() > currentBalance) 0xFFF44336.toInt() else LayoutColorCompat.getPrimaryColor(resources)
        // The color is chosen on each call, so it updates as the points or the selection change.
        tvTotalPoints.setTextColor(balanceColor)
    }

    /**
     * The countdown is built in updateTimer, which is also called each time the session changes.
     */
    private fun startCountdown() { updateTimer() }

    /**
     * The selected button is drawn as selected even when its session is unavailable; the alpha
     * only dims it.
     */
    internal fun updateSessionButtons() {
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
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /**
     * Cancels the previous timer first, so only one countdown runs at a time. Seconds are
     * truncated: from 10:00:00.5 to 11:30 gives 5399 s, a countdown of 5,399,000 ms.
     */
    internal fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        val targetTimeObj = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        // A missing time, or a time that has already passed, leaves 0, which shows 00:00:00
        // without starting a timer.
        val remainingMs = if (targetTimeObj != null && currentTime.isBefore(targetTimeObj)) {
            val remainingSeconds = Duration.between(currentTime, targetTimeObj).seconds
            if (remainingSeconds > 0) remainingSeconds * 1000 else 0
        } else 0

        if (remainingMs <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }
        // Created on the main thread, so onTick and onFinish run there and can update views
        // directly.
        countDownTimer = object : CountDownTimer(remainingMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 5,399,000 ms is 5399 s, which shows as 01:29:59.
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)
            }
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(getColor(R.color.error))
                // Only the Open session can hand over to Close. When Close ends, the session is
                // marked closed but the activity stays open.
                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    btnOpenSession.alpha = 0.5f
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        clearSelection()
                        // Starts a new countdown toward the close time; the cancel at its start
                        // does nothing here, because this timer has already finished.
                        updateTimer()
                        showToast(getString(R.string.switched_to_close_session))
                    } else showToast(getString(R.string.market_fully_closed))
                } else {
                    isCloseSessionAvailable = false
                    btnCloseSession.alpha = 0.5f
                    showToast(getString(R.string.market_fully_closed))
                }
            }
        }.start()
    }

    /**
     * Compares session names ignoring case. When Open has closed and Close is still available, it
     * switches to Close but still returns false, so the user has to submit again.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openTimeObj != null && (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false; updateSessionButtons()
            if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
            return false
        }
        if (session.equals("Close", ignoreCase = true) && closeTimeObj != null && (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false; updateSessionButtons(); return false
        }
        // Only reached when the selected session's own time has not passed. It finishes the
        // activity when the flags say both sessions are closed.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) { showToast(getString(R.string.market_fully_closed)); finish(); return false }
        return true
    }

    internal fun showToast(message: String) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }

    /**
     * Runs on IO like the used-digits request; the result is handled inside
     * fetchBalanceFromServer.
     */
    private fun fetchBalance() {
        val mobile = prefManager.mobile?.trim() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            fetchBalanceFromServer(mobile)
        }
    }

    override fun onBackPressed() { finish() }

    /**
     * Cancelling stops a countdown that is still running from calling onTick or onFinish on a
     * destroyed activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Inner class, so it can use the activity's resources. It only reads the list it is given; the
     * activity changes that list and calls notifyDataSetChanged.
     */
    inner class PanaChipAdapter(
        private val panas: List<PanaWithType>,
        private val onRemove: (PanaWithType) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val tvPanaType: TextView = itemView.findViewById(R.id.tvPanaType)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(panaWithType: PanaWithType) {
                tvPanaNumber.text = panaWithType.pana
                tvPanaType.text = when (panaWithType.type) {
                    3 -> "SP"
                    4 -> "DP"
                    5 -> "TP"
                    else -> ""
                }
                val bgColor = when (panaWithType.type) {
                    3 -> 0xFFFF9800.toInt()
                    4 -> 0xFF2196F3.toInt()
                    5 -> 0xFF4CAF50.toInt()
                    else -> 0xFF666666.toInt()
                }
                // Tints the chip background by type code; an unknown type gets a fallback tint,
                // and its label is empty.
                itemView.background.setTint(bgColor)
                // The listener is set again on each bind, so a recycled view always removes the
                // item it currently shows.
                btnRemove.setOnClickListener { onRemove(panaWithType) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sp_dp_tp_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(panas[position])
        }

        /**
         * Reads the size of the shared list directly, so the count is always the list's current
         * size.
         */
        override fun getItemCount(): Int = panas.size
    }
}
