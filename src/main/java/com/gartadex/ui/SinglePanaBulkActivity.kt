/*
 * Lets the user pick digits 0–9, turns each picked digit into its fixed list of three-digit panas
 * from SINGLE_PANA_MAP, and submits one bid per pana at a single points value for the Open or
 * Close session of a game passed in through the intent. onCreate reads the intent, works out which
 * sessions are still open, wires the views and starts a countdown to the selected session's time,
 * while two coroutines load the wallet balance and the digits the server reports as already used.
 * selectedDigits and selectedPanas are the shared state: every handler changes them, then calls
 * the style, label, adapter and updateDisplay refreshers in that order. Submission rechecks the
 * session time and the balance, then sends bids one at a time and removes each accepted chip.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import app.background.PrefManager
import retrofit2.Response

class SinglePanaBulkActivity : BaseLocaleActivity() {

    /**
     * Supplies the stored mobile number that every network request here is keyed on.
     */
    private lateinit var prefManager: PrefManager

    // Session
    var selectedSession = "Open"

    // Game info
    private var gameId = 0
    /**
     * Sent as game_name with the used-digits request and with every bid; readable from outside but
     * set only from the intent.
     */
    var gameName = ""
        private set
    private var gameType = ""
    /**
     * Sent to the server as the game_type parameter in string form; defaults to 3 when the intent
     * has no gtype.
     */
    var gtype = 3
    /**
     * Raw time strings from the intent; parseTimeString turns them into LocalTime, and an empty or
     * unparseable value leaves that session with no cutoff and no running timer.
     */
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * When true, only the Open session can be chosen.
     */
    private var isStarline = false

    // UI References
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    lateinit var tvTimer: TextView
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
    lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView

    lateinit var btnSubmit: Button

    // Digit buttons map
    private lateinit var digitButtons: Map<Int, TextView>

    // State
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * The same list instance is handed to PanaChipAdapter, so every change here must be followed
     * by notifyDataSetChanged on panaAdapter before it shows up.
     */
    val selectedPanas = mutableListOf<String>()

    /** Last fetched wallet balance; used to colour the total. */
    var currentBalance: Double = 0.0
    private lateinit var panaAdapter: PanaChipAdapter

    /**
     * Kept so updateTimer can cancel the previous timer before starting a new one, and so
     * onDestroy can stop it.
     */
    private var countDownTimer: CountDownTimer? = null

    // Session availability and digits already used on the server
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true
    /**
     * Digits as strings, exactly as received from the server, one set per session;
     * updateDigitButtonStyles disables these buttons for the matching session.
     */
    var serverUsedOpenDigits: MutableSet<String> = mutableSetOf()
    var serverUsedCloseDigits: MutableSet<String> = mutableSetOf()

    // Digit → Pana mapping for 10 digits (0-9)
    companion object {
        // Keys are digits 0–9, and each value lists the panas added when that digit is picked. For
        // example, 128 and 290 under key 1 both have digit sums of 11, and 127 under key 0 sums to
        // 10.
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
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_pana_bulk)

        prefManager = PrefManager(this)

        // Missing extras fall back to defaults: id 0, a default game name and type, gtype 3 and
        // empty times.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Pana Bulk"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // Close-only games start on Close. Starline has only the Open session.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        // Runs after the close-only block, so when both extras are true the starline choice of
        // Open is the one that remains selected.
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Must run before initViews, because initViews styles the session buttons from
        // selectedSession and from the availability flags that this step may change.
        checkSessionAvailability()
        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        // The countdown targets the session settled above; the used-digits fetch and the balance
        // fetch finish later and refresh the display themselves.
        startCountdown()

        fetchUsedDigitsFromServer()
        updateDisplay()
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

        // The request starts before the labels below are filled; the result arrives asynchronously
        // and only then sets tvBalance and recolours the total.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_pana_bulk)
        // Shows the device's current day in the default locale, not a date from the server.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById(R.id.btnDigit0),
            1 to findViewById(R.id.btnDigit1),
            2 to findViewById(R.id.btnDigit2),
            3 to findViewById(R.id.btnDigit3),
            4 to findViewById(R.id.btnDigit4),
            5 to findViewById(R.id.btnDigit5),
            6 to findViewById(R.id.btnDigit6),
            7 to findViewById(R.id.btnDigit7),
            8 to findViewById(R.id.btnDigit8),
            9 to findViewById(R.id.btnDigit9)
        )

        // Each listener captures the digit from its own map entry.
        for ((digit, button) in digitButtons) {
            button.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    private fun setupRecyclerView() {
        // The remove callback sends chip taps to removePana, so the digit selection stays
        // consistent with the chips.
        panaAdapter = PanaChipAdapter(selectedPanas) { pana -> removePana(pana) }
        // Six chips per row.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    /**
     * Selecting a digit adds its panas and skips any already present; deselecting it removes all
     * of that digit's panas from the list. For example, picking 1 adds its 12 panas, picking 2 as
     * well gives 24, and tapping 1 again leaves only the 12 panas of digit 2.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            selectedDigits.remove(digit)
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            selectedPanas.removeAll(panasForDigit.toSet())
        } else {
            selectedDigits.add(digit)
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            for (pana in panasForDigit) {
                if (!selectedPanas.contains(pana)) {
                    selectedPanas.add(pana)
                }
            }
        }

        // This is a plain string sort, but every pana has three characters, so it matches numeric
        // order, e.g. "128" comes before "290".
        if (selectedPanas.size > 1) {
            selectedPanas.sort()
        }

        // These refreshers read both sets, so they run only after both have been updated.
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * A locally selected digit takes priority over a server-used one, so it stays enabled.
     * Otherwise, a digit the server reports for the current session is dimmed to half alpha and
     * disabled, and every other digit gets the default style.
     */
    fun updateDigitButtonStyles() {
        val usedDigits = if (selectedSession == "Open")
            serverUsedOpenDigits else serverUsedCloseDigits

        for ((digit, button) in digitButtons) {
            val digitStr = digit.toString()
            when {
                selectedDigits.contains(digit) -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(Color.WHITE)
                    button.alpha = 1f
                    button.isEnabled = true
                }
                usedDigits.contains(digitStr) -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(Color.WHITE)
                    button.alpha = 0.5f
                    button.isEnabled = false
                }
                else -> {
                    button.setBackgroundResource(R.drawable.digit_button_bg)
                    button.setTextColor(getColor(R.color.primary))
                    button.alpha = 1f
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Digits are listed in ascending order, so picking 7 and then 2 shows "2, 7".
     */
    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) getString(R.string.bid_none)
        else selectedDigits.sorted().joinToString(", ")
    }

    /**
     * After one chip is removed, any selected digit with none of its panas left is deselected.
     * With digit 1 selected, removing 128 keeps 1 selected because 11 of its panas remain;
     * removing the last one deselects it. The digits are collected first and removed afterwards,
     * so the set is not changed while it is being iterated.
     */
    private fun removePana(pana: String) {
        selectedPanas.remove(pana)

        val digitsToRemove = mutableListOf<Int>()
        for (digit in selectedDigits) {
            val digitPanas = SINGLE_PANA_MAP[digit] ?: emptyList()
            if (!digitPanas.any { selectedPanas.contains(it) }) {
                digitsToRemove.add(digit)
            }
        }
        selectedDigits.removeAll(digitsToRemove.toSet())

        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Recomputes every label from the current state, so it can be called after any change. Blank
     * or non-numeric points count as 0, and the product is computed as a Long. For example, 24
     * panas at 10 points show "24 Panas x ₹10 = ₹240", and the total takes a fixed warning colour
     * when 240 is more than currentBalance.
     */
    fun updateDisplay() {
        val count = selectedPanas.size
        val usedDigits = getUsedDigitsForSession(selectedSession)

        if (count == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        tvPanaCount.text = "$count Panas"
        // The digit count here is the union of the local picks and the server's used digits for
        // this session, not only the local picks.
        tvTotalPanas.text = "${selectedPanas.size} (${usedDigits.size} digits · $selectedSession)"

        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val total = count * points.toLong()

        tvTotalPreview.text = "$count Panas x ₹$points = ₹$total"
        tvTotalPoints.text = "₹$total"

        // The comparison uses the last fetched balance, which stays 0.0 until fetchBalance
        // succeeds, so until then any positive total gets the warning colour.
        val totalColor = if (total > currentBalance) 0xFFF44336.toInt() else LayoutColorCompat.getPrimaryColor(resources)
        tvTotalPoints.setTextColor(totalColor)
    }

    /**
     * The selected session gets the selected background and white text; an unavailable session is
     * also drawn at half alpha.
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
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /**
     * Cancels any running timer first, so at most one CountDownTimer is active. The delay is the
     * whole seconds from now to the session's time, multiplied by 1000. If that time is unparsed
     * or already reached, the timer shows zeros in the error colour and nothing is started.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val now = LocalTime.now()
        val targetTime = parseTimeString(
            if (selectedSession == "Open") openTime else closeTime
        )
        val millis = if (targetTime != null && now.isBefore(targetTime)) {
            val diff = Duration.between(now, targetTime).seconds
            if (diff > 0) diff * 1000 else 0L
        } else 0L

        if (millis <= 0L) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 3,725,000 ms left gives 3725 s, so h = 1, m = 125 / 60 = 2 and s = 5,
                // shown as "01:02:05".
                val totalSec = millisUntilFinished / 1000
                val h = totalSec / 3600
                val m = (totalSec % 3600) / 60
                val s = totalSec % 60
                tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
                // The last five minutes, under 300 s, are shown in the error colour.
                val colorRes = if (totalSec < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SinglePanaBulkActivity, colorRes))
            }

            // When Open expires, the screen switches to Close if that session is still available
            // and restarts the timer for the close time; otherwise the market counts as closed and
            // the activity finishes. Expiry of Close always finishes the activity.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SinglePanaBulkActivity, R.color.error))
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
                    isCloseSessionAvailable = false
                    showToast("Close session closed! Market is now fully closed.")
                    finish()
                }
            }
        }.start()
    }

    private fun startCountdown() {
        updateTimer()
    }

    private fun fetchUsedDigitsFromServer() {
        // Without a stored mobile number nothing is requested, and the used-digit sets stay as
        // they are.
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString()
                    )
                )
                // A non-2xx response, or a body whose success value is not true, leaves the
                // current sets untouched.
                if (!response.isSuccessful) return@launch
                val data = response.body()
                if (data?.success != true) return@launch
                val result = data.data
                // The sets are replaced and the views restyled on the main thread, because views
                // may only be touched there.
                withContext(Dispatchers.Main) {
                    serverUsedOpenDigits = result?.openDigits?.toMutableSet() ?: mutableSetOf()
                    serverUsedCloseDigits = result?.closeDigits?.toMutableSet() ?: mutableSetOf()
                    updateDigitButtonStyles()
                    updateDisplay()
                }
            } catch (e: Exception) {
                // Network or parsing failures are only logged, and the grid keeps its previous
                // styling.
                Log.e("SinglePanaBulk", "Failed to fetch used digits", e)
            }
        }
    }

    /**
     * Example: local picks {1, 2} with server Open digits {"2", "5"} give {"1", "2", "5"}, which
     * counts as three digits.
     */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val localSelected = selectedDigits.map { it.toString() }.toSet()
        val serverUsed = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return localSelected.union(serverUsed)
    }

    /**
     * A session counts as closed once the current time reaches its parsed time, and an unparseable
     * time never closes it. This method only turns the flags off, so a close-only or starline
     * restriction from the intent stays in place. When exactly one session remains open, that
     * session is selected; when both are closed, false is returned and selectedSession is left
     * unchanged.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeParsed = parseTimeString(openTime)
        val closeTimeParsed = parseTimeString(closeTime)

        if (openTimeParsed != null && (now.isAfter(openTimeParsed) || now == openTimeParsed)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeParsed != null && (now.isAfter(closeTimeParsed) || now == closeTimeParsed)) {
            isCloseSessionAvailable = false
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false

        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }

        return true
    }

    /** Tries each supported time format in turn; returns null if none matches. */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Upper-casing lets lower-case am/pm input match the formatters.
            val s = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
                DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
                DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
                TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
            )
            // Formatters are tried in list order and the first one that parses wins, so a string
            // that two of them accept gets the earlier formatter's reading.
            for (fmt in formatters) {
                try {
                    return LocalTime.parse(s, fmt)
                } catch (_: Exception) {
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // Tapping an unavailable session only shows a toast naming its time.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            // Switching session clears all picks, because the server's used digits differ between
            // sessions; the buttons, labels and timer are then refreshed for the new session.
            clearSelection()
            updateSessionButtons()
            updateDigitButtonStyles()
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
            updateDigitButtonStyles()
            updateDisplay()
            updateTimer()
        }

        btnClearSelection.setOnClickListener { clearSelection() }

        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Empties both selections and runs the same refreshers as a digit toggle.
     */
    private fun clearSelection() {
        selectedDigits.clear()
        selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Recomputes the totals after each edit of the points field.
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (!response.isSuccessful) return@launch
                val data = response.body()
                if (data?.success != true) return@launch
                // Commas are stripped before parsing, so "1,250" becomes 1250.0, and a missing or
                // unparseable balance becomes 0.0. This value is assigned on the IO thread, before
                // the switch to the main thread for the label.
                currentBalance = data.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                withContext(Dispatchers.Main) {
                    // Shown with no decimals, so 1250.0 appears as "₹1250".
                    tvBalance.text = "₹${"%.0f".format(currentBalance)}"
                    updateDisplay()
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Rechecks the clock at submit time, because the screen may have stayed open past a cutoff. If
     * Open has passed, it marks Open unavailable, moves to Close when that is still available and
     * returns false, so the user has to submit again. A passed Close is marked unavailable and
     * also returns false. If neither check fails but both flags are already off, the activity
     * shows the closed-market toast and finishes.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now = LocalTime.now()
        val openTimeParsed = parseTimeString(openTime)
        val closeTimeParsed = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openTimeParsed != null) {
            if (now.isAfter(openTimeParsed) || now == openTimeParsed) {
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

        if (session.equals("Close", ignoreCase = true) && closeTimeParsed != null) {
            if (now.isAfter(closeTimeParsed) || now == closeTimeParsed) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }

        return true
    }

    /**
     * Checks run in order: at least one pana, a positive integer points value, an open session,
     * then a stored mobile number. Each failure shows a toast and stops before any network call.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Panas")
            return
        }

        val ptsRaw = etPoints.text.toString()
        val pts = ptsRaw.toIntOrNull()
        // Rejects empty, non-numeric, zero and negative input, such as "0" or "-5".
        if (ptsRaw.isEmpty() || pts == null || pts <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // Example: 12 panas at 10 points need a total of 120.
        val totalBidPoints = selectedPanas.size * pts.toLong()
        // The panas as they stand now; the chips may change on the main thread while these are sent.
        val toSend = selectedPanas.toList()

        // The button stays disabled until the coroutine ends, so repeated taps do not start a
        // second submission; every exit path below enables it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The balance is fetched again instead of using currentBalance. A failed or
                // unsuccessful fetch leaves it at 0.0, which fails the check below for any
                // positive total.
                val balanceRes = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var balance = 0.0
                if (balanceRes.isSuccessful) {
                    val balData = balanceRes.body()
                    if (balData?.success == true) {
                        balance = balData.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                // Example: a total of 120 against a balance of 100 stops here, and nothing is
                // sent.
                if (balance < totalBidPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", balance)}")
                    }
                    return@launch
                }

                var successCount = 0
                var lastError: String? = null

                // Sends one request per pana from the snapshot, and each request waits for the
                // previous response.
                for (pana in toSend) {
                    // amount is the per-pana points as a Double, and session is sent in lower
                    // case; the pana goes under open_panna or close_panna depending on the
                    // session.
                    val paramMap = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to pts.toDouble(),
                        "session" to selectedSession.lowercase()
                    )
                    if (selectedSession.equals("Open", ignoreCase = true)) {
                        paramMap["open_panna"] = pana
                    } else {
                        paramMap["close_panna"] = pana
                    }

                    val response = RetrofitClient.apiService.placeBid(paramMap)
                    // parseResult decides success, treating a 2xx response as successful unless
                    // its body says otherwise.
                    val (success, error) = parseResult(response)

                    if (success) {
                        successCount++
                        withContext(Dispatchers.Main) { removePana(pana) }
                    } else {
                        lastError = error ?: "Failed to place bid"
                        // Sending stops at the first failure. Bids already accepted stay placed,
                        // and successCount reports how many there were; their chips are gone, so
                        // another try sends only the rest.
                        break
                    }
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // lastError stays null only when every pana in the snapshot was accepted, so
                    // the screen closes only in that case.
                    if (lastError == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else {
                        if (successCount > 0) {
                            showToast("$successCount bids placed. Error: $lastError")
                        } else {
                            showToast(lastError)
                        }
                        // After a partial or failed submit, used digits are fetched again so the
                        // grid reflects what the server accepted. The panas not placed stay selected.
                        fetchUsedDigitsFromServer()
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
     * A non-2xx response fails with its HTTP message. For a 2xx response the body is read as a
     * map, and a missing or non-Boolean success value counts as success, so a 2xx body of any
     * other shape is also treated as placed. The message, when present, becomes the error text.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return Pair(false, "Failed: ${response.message()}")
        }
        val data = response.body() as? Map<String, Any>
        val success = data?.get("success") as? Boolean ?: true
        val message = data?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Shows a short toast on this activity's context.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the running timer, so onTick and onFinish no longer touch this activity's views or
        // call finish after it is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Back always just finishes this activity.
     */
    override fun onBackPressed() {
        finish()
    }

    // Pana Chip Adapter
    inner class PanaChipAdapter(
        private val panas: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        /**
         * Holds one chip; bind sets the pana text and a remove listener that passes that pana to
         * the adapter's onRemove.
         */
        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(pana: String) {
                tvPanaNumber.text = pana
                btnRemove.setOnClickListener { onRemove(pana) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            // Reads straight from the shared activity list, so the adapter must have been notified
            // of every change before layout.
            holder.bind(panas[position])
        }

        /**
         * The item count follows the live activity list.
         */
        override fun getItemCount(): Int = panas.size
    }
}
