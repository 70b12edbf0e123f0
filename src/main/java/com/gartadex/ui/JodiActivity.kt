/*
 * Lets the user build a list of two-digit jodi bids with point amounts, then sends them one by one
 * to the bid API after checking the wallet balance again. onCreate reads the game from the intent
 * and closes the screen at once if the cut-off has passed. The cut-off is the close time for Gali
 * Disawar games and the open time for other games. The same cut-off drives the countdown and the
 * checks in addBid and submitBids. The bids list is shared state: the adapter renders it, addBid
 * and deleteBid change it, and submitBids removes each bid the server accepts. updateDisplay must
 * follow every change so the totals and the empty view stay in step.
 */
package com.gartadex.ui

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
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class JodiActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etJodi: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    private lateinit var bidsAdapter: JodiBidsAdapter
    private lateinit var prefManager: PrefManager
    private lateinit var settingsManager: SettingsManager

    /**
     * One list, passed by reference to JodiBidsAdapter; change it only on the main thread, and
     * follow each change with the matching notify call and updateDisplay.
     */
    internal val bids = mutableListOf<JodiBid>()

    internal var gameName: String = ""
    private var gameType: String = ""
    private var gameId: Int = 0
    /**
     * Sent as "game_type" in each placeBid call; it is 2 when the intent does not carry it.
     */
    internal var gtype: Int = 2
    /**
     * Raw time strings read by parseTimeString; an empty or unparseable value means no cut-off, so
     * every time check treats the market as open.
     */
    private var openTime: String = ""
    private var closeTime: String = ""
    private var countDownTimer: CountDownTimer? = null
    /**
     * Last balance set by fetchBalance; it stays 0.0 until that call succeeds, so until then any
     * non-empty bid total is shown in red by updateDisplay.
     */
    internal var currentBalance = 0.0
    /**
     * Picks the cut-off: closeTime when true, openTime otherwise.
     */
    private var isGaliDisawar: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)

        // Initialize managers
        prefManager = PrefManager(this)
        settingsManager = SettingsManager(this)
        Log.d("JodiActivity", "Using settings: minBid=${settingsManager.getMinBid()}, maxBid=${settingsManager.getMaxBid()}")

        // Get intent data
        gameId = intent.getIntExtra("game_id", 0)
        // Fallback values apply only when the extras are missing.
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)

        // CHECK VALIDATION: Jodi from Gali Disawar - allow entire trading day
        if (isGaliDisawar) {
            // For Gali games, check if market is open (current time < close time)
            if (!isGaliJodiMarketOpen()) {
                showToast(getString(R.string.gali_jodi_closed))
                finish()
                return
            }
        } else if (!isMarketOpenForJodi()) {
            // VALIDATION: Jodi betting requires open session to be active
            showToast("Jodi betting requires Open session. Market is closed.")
            finish()
            return
        }

        // Order matters: views must exist before the listeners, the adapter and the timer use
        // them, and the adapter must be set before updateDisplay toggles rvBids.
        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etJodi = findViewById(R.id.etJodi)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Set game info
        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_jodi)

        // Set date
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        // Shows today's date in the device locale, for display only.
        tvDate.text = dateFormat.format(Date())

        // Fetch balance from API
        fetchBalance()
    }

    /**
     * Returns quietly when no mobile number is stored. Any failure leaves tvBalance at its layout
     * text and currentBalance at its previous value.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getMobile()?.trim() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // Strips thousands separators before parsing, so "1,250.40" becomes 1250.4
                        // and shows as ₹1250. updateDisplay is not called here, so the total's
                        // colour catches up only at the next add or delete.
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnAdd.setOnClickListener {
            addBid()
        }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    private fun setupRecyclerView() {
        // Deletion goes by bid id rather than position, because positions shift as bids are
        // removed.
        bidsAdapter = JodiBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    /**
     * Checks run in this order: time, empty jodi, jodi range, points. "7" and "007" both parse to
     * 7 and are stored as "07"; "-1", "100" and "ab" are rejected. Points such as "0", "abc" or a
     * value too large for an Int are rejected before the settings check.
     */
    private fun addBid() {
        // VALIDATION: Check if time is still within open session before adding
        if (!isMarketStillOpen()) {
            return
        }

        val jodiStr = etJodi.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        if (jodiStr.isEmpty()) {
            showToast("Please enter Jodi")
            return
        }

        val jodi = jodiStr.toIntOrNull()
        if (jodi == null || jodi < 0 || jodi > 99) {
            showToast("Please enter valid Jodi (00-99)")
            return
        }

        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val points = pointsStr.toInt()

        // Validate using SettingsManager
        lifecycleScope.launch(Dispatchers.Main) {
            // Load latest settings before validating
            settingsManager.load()
            val validationError = settingsManager.validateBidAmount(points)
            if (!validationError.isValid) {
                showToast(validationError.message)
                return@launch
            }

            val bid = JodiBid(
                id = System.currentTimeMillis().toString(),
                jodi = String.format("%02d", jodi),
                points = points
            )

            // The new bid is appended at the end, so notifyItemInserted gets the last index.
            bids.add(bid)
            bidsAdapter.notifyItemInserted(bids.size - 1)

            // Clear inputs
            etJodi.text.clear()
            etPoints.text.clear()

            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }

    /**
     * Looks the bid up by id; when it is already gone, for example after submitBids placed it, the
     * call does nothing.
     */
    private fun deleteBid(bidId: String) {
        val position = bids.indexOfFirst { it.id == bidId }
        if (position != -1) {
            bids.removeAt(position)
            bidsAdapter.notifyItemRemoved(position)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    // Jodi from Gali Disawar - allow entire trading day (until close time)
    private fun isGaliJodiMarketOpen(): Boolean {
        // An unparseable close time counts as open. With close "11:30 PM", 23:29 is open and
        // 23:30:00 is closed.
        val close = parseTimeString(closeTime) ?: return true
        return LocalTime.now().isBefore(close)
    }

    // Jodi can only be placed until open session
    private fun isMarketOpenForJodi(): Boolean {
        val currentTime = LocalTime.now()
        val open = parseTimeString(openTime) ?: return true
        // True only when the current time is strictly before the open time: with open "10:00 AM",
        // 09:59:59 passes and 10:00:00 fails.
        return !currentTime.isAfter(open) && currentTime != open
    }

    // VALIDATION: Check if open session (Gali Disawar: the close time) is still active during input
    private fun isMarketStillOpen(): Boolean {
        val currentTime = LocalTime.now()
        // Returns true when the chosen time cannot be parsed, just as the two onCreate checks do.
        val open = parseTimeString(if (isGaliDisawar) closeTime else openTime)
        // This is the exact negation of isMarketOpenForJodi (Gali: isGaliJodiMarketOpen). It also
        // closes the screen, so callers must stop after a false result.
        if (open != null && (currentTime.isAfter(open) || currentTime == open)) {
            showToast(if (isGaliDisawar) getString(R.string.gali_jodi_closed) else "Open session is closed! Jodi betting requires Open session.")
            finish()
            return false
        }
        return true
    }

    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Upper-casing lets "10:15 am" match the English "a" (AM/PM) patterns.
            val trimmed = timeStr.trim().uppercase(Locale.ENGLISH)
            // Try different formats
            val formatters = listOf(
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(trimmed, formatter)
                } catch (e: Exception) {
                    continue
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks run before anything is sent: the list is not empty, the time is not past the cut-off,
     * and a mobile number is stored. Then the button is disabled so a second tap cannot start
     * another submit while one is running.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        // VALIDATION: Check if open session is still active
        if (!isMarketStillOpen()) {
            return
        }

        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // Worked from the list before sending: bids of 50 and 100 give 150.0.
        val totalPointsValue = bids.sumOf { it.points }.toDouble()
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bids.toList()

        // Disable submit button
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Get current balance
                val balanceResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var userBalance = 0.0

                if (balanceResponse.isSuccessful) {
                    val body = balanceResponse.body()
                    if (body != null && body.success) {
                        userBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                if (userBalance < totalPointsValue) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", userBalance)}")
                    }
                    return@launch
                }

                // Place bids one by one, stopping at the first failure; each placed bid leaves the
                // list at once, so submitting again sends only the rest.
                val errorMsg = toSend.fold(null as String?) { error, bid ->
                    if (error != null) error
                    else {
                        val params = mutableMapOf(
                            "mobile" to mobile,
                            "game_name" to gameName,
                            "game_type" to gtype.toString(),
                            "amount" to bid.points.toDouble(),
                            "session" to "open",
                            "open_digit" to bid.jodi
                        )
                        val response = RetrofitClient.apiService.placeBid(params)
                        val result = parseResult(response)
                        // The list and the adapter are changed on the main thread.
                        // notifyDataSetChanged is used because the bid's position may have shifted
                        // if the user deleted rows while the requests ran.
                        if (result.first) withContext(Dispatchers.Main) { bids.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                        if (!result.first) result.second ?: "Failed to place bid" else null
                    }
                }

                // On full success the screen closes; on error the unsent and failed bids stay in
                // the list for another try.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    if (errorMsg == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        showToast(errorMsg)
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
     * An HTTP failure gives the status message. A body that is not a map, or that has no boolean
     * "success", counts as success. For example, {"success":false,"message":"Market closed"} gives
     * (false, "Market closed").
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            val msg = "Failed: ${response.raw().message}"
            return Pair(false, msg)
        }
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val msg = body?.get("message") as? String
        return Pair(success, msg)
    }

    /**
     * Counts down to the same cut-off that isMarketStillOpen checks. At 09:58:30 with open "10:00
     * AM" it runs for 90 s (90000 ms); Duration.seconds drops any fraction of a second.
     */
    private fun startCountdown() {
        val openTimeParsed = parseTimeString(if (isGaliDisawar) closeTime else openTime)
        val now = LocalTime.now()
        val millisToOpen = if (openTimeParsed != null && now.isBefore(openTimeParsed)) {
            val duration = Duration.between(now, openTimeParsed)
            val seconds = duration.seconds
            if (seconds > 0) seconds * 1000 else 0L
        } else 0L

        // When the cut-off has passed or cannot be parsed, no timer starts. An unparseable time
        // therefore also means the screen never closes on its own.
        if (millisToOpen <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millisToOpen, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)

                // Change color based on time remaining
                val colorRes = when {
                    // Under 300 seconds (five minutes) left, the timer turns red.
                    seconds < 300 -> R.color.error
                    else -> R.color.primary
                }
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, colorRes))
            }

            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, R.color.error))

                // Show alert and close activity if time is over
                showToast("Open session closed! Jodi betting is no longer available.")
                // Closing the screen on expiry drops any bids not yet submitted.
                finish()
            }
        }.start()
    }

    /**
     * The total is drawn in red when it exceeds currentBalance, and in the primary colour
     * otherwise.
     */
    private fun updateDisplay() {
        // Show/hide empty state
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

        val color = if (totalPoints > currentBalance) {
            0xFFF44336.toInt()
        } else {
            resources.getColor(R.color.primary, null)
        }
        tvTotalPoints.setTextColor(color)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Holds the activity's own bids list, not a copy, so it always reflects the latest changes
     * once notified.
     */
    inner class JodiBidsAdapter(
        private val bids: List<JodiBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<JodiBidsAdapter.JodiBidViewHolder>() {

        inner class JodiBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodi: TextView = itemView.findViewById(R.id.tvJodi)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: JodiBid) {
                tvJodi.text = bid.jodi
                tvPoints.text = "₹${bid.points}"
                // The listener is set again on each bind so that a recycled row deletes the bid it
                // now shows.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JodiBidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jodi_bid, parent, false)
            return JodiBidViewHolder(view)
        }

        override fun onBindViewHolder(holder: JodiBidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        override fun getItemCount(): Int = bids.size
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer keeps onFinish from showing a toast and calling finish after the
        // screen is gone.
        countDownTimer?.cancel()
    }

    override fun onBackPressed() {
        // Back just closes the screen; unsent bids are dropped with it.
        finish()
    }
}
