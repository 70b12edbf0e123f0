/*
 * Collects Full Sangam bids (an open panna, a close panna and a points amount) into an in-memory
 * list, shows them with totals checked against the wallet balance, and sends them to the server
 * one request per bid. onCreate reads the market data from the intent and wires the views. It then
 * closes the screen if the open time has passed, starts a countdown to that time and loads the
 * balance in the background. addBid appends to bidsList, the row delete callback removes from it,
 * and submitBids removes each bid the server accepts; every change is followed by
 * notifyDataSetChanged and updateDisplay so the rows, counters and colours stay in step.
 * currentBalance is shared by fetchBalance, updateDisplay and the submit check.
 */
package com.gartadex.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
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
 * Screen for entering and submitting Full Sangam bids against one market, closing itself once the
 * market's open time is reached.
 */
class FullSangamActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etOpenPanna: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: android.widget.Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvBalance: TextView
    private lateinit var btnSubmit: android.widget.Button

    private var gameName = ""
    private var marketName = ""
    private var gameId = 0
    /**
     * Text form of the open time, parsed after uppercasing with an English AM/PM formatter; an
     * empty or unparsable value makes isOpenSessionAvailable return false, which closes the screen
     * in onCreate.
     */
    private var openTime = ""
    private var closeTime = ""
    /**
     * Whole rupees; stays 0 until fetchBalance succeeds, so before that any positive total is
     * shown in red and submission is refused.
     */
    private var currentBalance = 0

    private lateinit var bidsAdapter: FullSangamBidsAdapter
    /**
     * The same list object is handed to the adapter, so adding or removing here changes what the
     * RecyclerView shows once notifyDataSetChanged is called.
     */
    private val bidsList = mutableListOf<FullSangamBid>()
    private var countDownTimer: CountDownTimer? = null

    /**
     * Equality is by value, so bidsList.remove(bid) in submitBids removes the first entry with the
     * same three values, which may be an identical duplicate rather than that exact entry; the
     * list still ends up one shorter.
     */
    data class FullSangamBid(
        val openPanna: String,
        val closePanna: String,
        val points: Int
    )

    /**
     * The intent values must be read before initViews, which shows the names, and before
     * checkMarketAvailability, which parses openTime. finish() there does not return from
     * onCreate, so the countdown and balance request still start; onDestroy cancels the timer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_sangam)

        gameId = intent.getIntExtra("game_id", 0)
        /**
         * Missing extras fall back to fixed labels, and missing times to empty strings.
         */
        gameName = intent.getStringExtra("game_type") ?: "Full Sangam"
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""

        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        checkMarketAvailability()
        startCountdown()
        fetchBalance()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etClosePanna = findViewById(R.id.etClosePanna)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = gameName
        tvMarketName.text = marketName

        // The month abbreviation follows the device locale; the date is fixed when the screen
        // opens and is never refreshed.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // The callback receives the row position from the adapter and removes that index from the
        // shared list before refreshing the rows and totals.
        bidsAdapter = FullSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupClickListeners() {
        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun addBid() {
        val openPanna = etOpenPanna.text.toString()
        val closePanna = etClosePanna.text.toString()
        val pointsStr = etPoints.text.toString()

        // The checks run in order and the first that fails supplies the toast text; for example
        // open panna "12" gives "Open panna must be 3 digits" before close panna or points are
        // looked at. Only emptiness and length are checked for the pannas here.
        val message = when {
            openPanna.isEmpty() -> "Please enter open panna"
            openPanna.length != 3 -> "Open panna must be 3 digits"
            closePanna.isEmpty() -> "Please enter close panna"
            closePanna.length != 3 -> "Close panna must be 3 digits"
            pointsStr.isEmpty() -> "Please enter points"
            // Rejects "0", negative numbers, non-numeric text and values too large for Int, since
            // toIntOrNull returns null for those.
            pointsStr.toIntOrNull() == null || pointsStr.toInt() < 1 -> "Please enter valid points"
            // The open time is checked again at every add, not only when the screen opens.
            !isOpenSessionAvailable() -> "Open session is closed. Cannot place Full Sangam bid."
            else -> {
                val points = pointsStr.toInt()
                bidsList.add(FullSangamBid(openPanna, closePanna, points))
                bidsAdapter.notifyDataSetChanged()
                updateDisplay()
                // The fields are cleared only after a successful add, so invalid input stays in
                // place to be corrected.
                etOpenPanna.text.clear()
                etClosePanna.text.clear()
                etPoints.text.clear()
                "Bid added!"
            }
        }
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * Recomputes the count and sum from bidsList each time. For example, bids of 100 and 250 with
     * a balance of 300 give a total of ₹350 in the hold red colour; with a balance of 400 it uses
     * the primary colour.
     */
    private fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val totalPoints = bidsList.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"
        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(LayoutColorCompat.getHoloRedDarkColor(resources))
        } else {
            tvTotalPoints.setTextColor(LayoutColorCompat.getPrimaryColor(resources))
        }
        // An empty list shows the placeholder text and hides the RecyclerView, and a non-empty
        // list does the reverse.
        tvEmptyBids.visibility = if (bidsList.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bidsList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Runs once from onCreate; reaching or passing the open time, or an open time that can't be
     * parsed, closes the screen with a long toast.
     */
    private fun checkMarketAvailability() {
        if (!isOpenSessionAvailable()) {
            android.widget.Toast.makeText(
                this,
                "Full Sangam requires Open session. Market is closed for Full Sangam.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    // Full Sangam bids are only accepted before the market's open time.
    private fun isOpenSessionAvailable(): Boolean {
        return try {
            val timeFormat = TimeFormatterCompat.amPmFormatter(Locale.ENGLISH)
            // Only times of day are compared, with no date, so for example at 09:00 with an open
            // time of "10:30 am" (parsed as 10:30) the session counts as available. Any parse
            // failure is caught and counted as closed.
            val currentTime = java.time.LocalTime.now()
            val openTimeObj = java.time.LocalTime.parse(openTime.uppercase(), timeFormat)
            currentTime.isBefore(openTimeObj)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun startCountdown() {
        // Cancelling first keeps a repeated call from leaving two timers running against the same
        // TextView.
        countDownTimer?.cancel()

        try {
            val timeFormat = TimeFormatterCompat.amPmFormatter(Locale.ENGLISH)

            val currentTime = java.time.LocalTime.now()

            val openTimeObj = java.time.LocalTime.parse(openTime.uppercase(), timeFormat)

            // Negative once the open time has passed; because no date is involved, the value
            // covers at most the rest of the current day.
            val duration = Duration.between(currentTime, openTimeObj)

            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
                return
            }

            // Counts down the whole remaining time, ticking once per second.
            countDownTimer = object : CountDownTimer(duration.toMillis(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Splits the remaining milliseconds into hours, minutes and seconds; for
                    // example 3,725,000 ms gives 1 h, 2 min, 5 s and is shown as "01:02:05".
                    val hours = millisUntilFinished / (1000 * 60 * 60)
                    val minutes = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60)
                    val seconds = (millisUntilFinished % (1000 * 60)) / 1000
                    tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                    // Under five minutes (300000 ms) left, the timer turns to the error colour;
                    // otherwise it uses the primary colour.
                    if (millisUntilFinished < 300000) {
                        tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, R.color.error))
                    } else {
                        tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, R.color.primary))
                    }
                }

                // When the countdown reaches zero the open session has ended, so the screen
                // announces this and closes, dropping any unsent bids.
                override fun onFinish() {
                    tvTimer.text = "00:00:00"
                    tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, R.color.error))
                    android.widget.Toast.makeText(
                        this@FullSangamActivity,
                        "Open session closed! Full Sangam is no longer available.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }

    private fun fetchBalance() {
        // Without a stored mobile number no request is made and the balance stays 0, so every
        // submission with points fails the balance check.
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        val rawMobile = prefs.getString("user_mobile", null)
        if (rawMobile == null) return
        val mobile = rawMobile.trim()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // Thousands separators are stripped before parsing, so "1,250.75" becomes
                        // 1250.75 and then 1250 after truncation by toInt; a missing or unparsable
                        // value becomes 0.
                        val balanceString = body.data?.balance?.replace(",", "")
                        // Written on the IO dispatcher; only the TextView update is moved to the
                        // main thread.
                        currentBalance = balanceString?.toDoubleOrNull()?.toInt() ?: 0
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹$currentBalance"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each guard (empty list, balance, mobile) shows a toast and returns before any network call
     * is made.
     */
    private fun submitBids() {
        if (bidsList.isEmpty()) {
            android.widget.Toast.makeText(this, "Please add at least one bid", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        val totalPoints = bidsList.sumOf { it.points }
        if (totalPoints > currentBalance) {
            android.widget.Toast.makeText(
                this,
                "Insufficient balance! Need ₹$totalPoints but have ₹$currentBalance",
                android.widget.Toast.LENGTH_LONG
            ).show()
            return
        }

        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        val mobile = prefs.getString("user_mobile", null)?.trim()
        if (mobile.isNullOrEmpty()) {
            android.widget.Toast.makeText(
                this@FullSangamActivity,
                "Missing user mobile, please re-login",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The button stays disabled until the loop has finished, which keeps a second tap from
        // sending the same bids twice.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bidsList.toList()

        lifecycleScope.launch(Dispatchers.IO) {
            var successCount = 0
            var failCount = 0

            // Bids are sent one request at a time, in list order. An exception on one bid counts
            // as a failure and does not stop the rest. Each placed bid leaves the list at once, so
            // a retry sends only the failed ones.
            for (bid in toSend) {
                try {
                    // The game type and session are fixed for this screen, and the amount is sent
                    // as a Double.
                    val placeBetRequest = mapOf(
                        "mobile" to mobile,
                        "game_name" to marketName,
                        "game_type" to "7",
                        "amount" to bid.points.toDouble(),
                        "session" to "open",
                        "open_panna" to bid.openPanna,
                        "close_panna" to bid.closePanna
                    )

                    val betResponse = RetrofitClient.apiService.placeBid(placeBetRequest)
                    // Only the success flag is used; the server message is discarded here.
                    val (success, _) = parseResult(betResponse)

                    if (success) successCount++ else failCount++
                    if (success) withContext(Dispatchers.Main) { bidsList.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                } catch (e: Exception) {
                    failCount++
                    e.printStackTrace()
                }
            }

            // Runs after every bid has been tried, successful or not, and restores the button
            // before reporting.
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)

                if (failCount == 0) {
                    android.widget.Toast.makeText(
                        this@FullSangamActivity,
                        "All $successCount bids placed successfully!",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    // Placed bids have already left the list. After a partial or total failure the
                    // failed ones stay, and bids added meanwhile stay in any case.
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    // The balance is fetched again after any success, since placed bids change it;
                    // after a total failure it is left as it was.
                    fetchBalance()
                } else if (successCount > 0) {
                    android.widget.Toast.makeText(
                        this@FullSangamActivity,
                        "$successCount bids placed, $failCount failed",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    fetchBalance()
                } else {
                    android.widget.Toast.makeText(
                        this@FullSangamActivity,
                        "Failed to place bids. Please try again.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * A non-2xx response counts as failure and carries the status code. For a successful response,
     * a body that is not a map, or has no Boolean "success" entry, counts as success; the
     * "message" entry is returned only when it is a String.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return Pair(false, "Failed: ${response.code()}")
        }
        val body = response.body()
        val resultMap = body as? Map<*, *>
        val success = resultMap?.get("success") as? Boolean ?: true
        val message = resultMap?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Cancelling the timer keeps onTick and onFinish from updating views or calling finish after
     * the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Inner class so it can be built inside the activity; it reads the same list object that the
     * activity mutates and never changes that list itself.
     */
    inner class FullSangamBidsAdapter(
        private val bids: MutableList<FullSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<FullSangamBidsAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOpenPanna: TextView = view.findViewById(R.id.tvOpenPanna)
            val tvClosePanna: TextView = view.findViewById(R.id.tvClosePanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_full_sangam_bid, parent, false)
            return ViewHolder(view)
        }

        /**
         * Binds one bid's values as text, points shown without a currency sign.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bid = bids[position]
            holder.tvOpenPanna.text = bid.openPanna
            holder.tvClosePanna.text = bid.closePanna
            holder.tvPoints.text = bid.points.toString()

            // The position captured at bind time is passed to the activity's callback, which
            // removes that index from the list.
            holder.ivDelete.setOnClickListener {
                onDeleteClick(position)
            }
        }

        /**
         * Reads the shared list's current size, so the count matches the list after each
         * notifyDataSetChanged.
         */
        override fun getItemCount() = bids.size
    }
}
