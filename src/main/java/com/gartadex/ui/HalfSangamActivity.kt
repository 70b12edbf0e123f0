/*
 * Runs a betting screen for the half sangam game type. It reads the market, open time and close
 * time from the launching intent, lets the user build a local list of bids in one of two session
 * forms, and sends each bid as its own request. bidsList is the shared state: the two add methods,
 * the adapter's delete callback and the submit coroutine all change it, and each change is
 * followed by notifyDataSetChanged and updateDisplay. Both sessions are gated on the open time,
 * which checkSessionAvailability tests at start and updateTimer counts down to. The wallet balance
 * is fetched at start and after placed bids, and it is compared with the list total.
 */
package com.gartadex.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Only submitBids and fetchBalance leave the main thread, for their network calls. They switch
 * back to Dispatchers.Main before touching views or bidsList.
 */
class HalfSangamActivity : BaseLocaleActivity() {

    // UI Views
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView

    // Session views
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var cardOpenSession: CardView
    private lateinit var cardCloseSession: CardView

    // Open Session inputs (OPEN + CLOSE PANNA + BID + SUBMIT)
    private lateinit var etOpenDigit: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etOpenPoints: EditText
    private lateinit var btnAddOpenBid: Button

    // Close Session inputs (OPEN PANNA + CLOSE + BID + SUBMIT)
    private lateinit var etOpenPanna: EditText
    private lateinit var etCloseDigit: EditText
    private lateinit var etClosePoints: EditText
    private lateinit var btnAddCloseBid: Button

    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var tvBalance: TextView
    lateinit var btnSubmit: Button

    // Data
    private var gameId = 0
    private var gameName = ""
    private var marketName = ""
    private var openTime = ""
    private var closeTime = ""
    private var closeSessionOnly = false
    private var isStarline = false
    /**
     * Set by selectSession, and it only decides which input card shows. Each bid records its
     * session from the add method that created it, not from this field.
     */
    private var selectedSession = "Open" // "Open" or "Close"

    // Data structure for half sangam bid
    data class HalfSangamBid(
        val session: String, // "Open" or "Close"
        val digit: String,
        val panna: String,
        val points: Int
    )

    /**
     * The same list object is given to the adapter, so adding or removing here changes what the
     * RecyclerView shows once notifyDataSetChanged is called.
     */
    val bidsList = mutableListOf<HalfSangamBid>()
    lateinit var bidsAdapter: HalfSangamBidsAdapter

    /**
     * Only one countdown is kept. updateTimer cancels the previous timer before starting a new
     * one, and onDestroy cancels it too.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays 0 until fetchBalance succeeds, so until then any non-empty list shows its total in red
     * and submitBids refuses it. It is written from the IO coroutine in fetchBalance.
     */
    var currentBalance: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_half_sangam)

        // Get data from intent
        gameId = intent.getIntExtra("game_id", 0)
        // The "game_type" extra fills gameName and the "game_name" extra fills marketName.
        // marketName is what each bid sends to the server as game_name.
        gameName = intent.getStringExtra("game_type") ?: "Half Sangam"
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        isStarline = intent.getBooleanExtra("is_starline", false)

        if (isStarline) selectedSession = "Open"

        // initViews must come first, because every view field is lateinit and the later steps read
        // them. checkSessionAvailability either finishes the screen or calls
        // selectSession("Open"), which starts a countdown. startCountdown then calls updateTimer
        // again, which cancels that first timer and starts a fresh one.
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        checkSessionAvailability()
        startCountdown()
        fetchBalance()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)

        // Session buttons
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        cardOpenSession = findViewById(R.id.cardOpenSession)
        cardCloseSession = findViewById(R.id.cardCloseSession)

        // Open session inputs
        etOpenDigit = findViewById(R.id.etOpenDigit)
        etClosePanna = findViewById(R.id.etClosePanna)
        etOpenPoints = findViewById(R.id.etOpenPoints)
        btnAddOpenBid = findViewById(R.id.btnAddOpenBid)

        // Close session inputs
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etCloseDigit = findViewById(R.id.etCloseDigit)
        etClosePoints = findViewById(R.id.etClosePoints)
        btnAddCloseBid = findViewById(R.id.btnAddCloseBid)

        // Bids list
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Set initial data
        tvGameName.text = gameName
        tvMarketName.text = marketName

        // Set date
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        bidsAdapter = HalfSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupClickListeners() {
        // Session toggle
        btnOpenSession.setOnClickListener {
            // Both toggles check the open cutoff, so once the open time passes neither session can
            // be chosen. The add methods and the countdown also use only the open time.
            if (isSessionStillOpen("Open")) selectSession("Open")
            else Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
        }

        btnCloseSession.setOnClickListener {
            if (isSessionStillOpen("Open")) selectSession("Close")
            else Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
        }

        // Add bid buttons
        btnAddOpenBid.setOnClickListener { addOpenSessionBid() }
        btnAddCloseBid.setOnClickListener { addCloseSessionBid() }

        // Submit
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Swaps the selected and unselected drawables and text colours between the two toggles and
     * shows only the matching input card. It ends with updateTimer, which restarts the countdown;
     * the target is the open time either way.
     */
    private fun selectSession(session: String) {
        selectedSession = session
        if (session == "Open") {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(resources.getColor(android.R.color.white, null))
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(resources.getColor(R.color.text_secondary, null))
            cardOpenSession.visibility = View.VISIBLE
            cardCloseSession.visibility = View.GONE
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(resources.getColor(android.R.color.white, null))
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(resources.getColor(R.color.text_secondary, null))
            cardOpenSession.visibility = View.GONE
            cardCloseSession.visibility = View.VISIBLE
        }
        updateTimer()
    }

    /**
     * Builds an Open-session bid from the open digit, close panna and points fields. The when
     * returns the first failing check's message, so input errors are reported before the time
     * check. Only when every check passes is the bid appended and the three fields cleared.
     */
    private fun addOpenSessionBid() {
        val digit = etOpenDigit.text.toString()
        val panna = etClosePanna.text.toString()
        val pointsStr = etOpenPoints.text.toString()

        val error: String? = when {
            digit.isEmpty() -> "Please enter open digit"
            digit.length != 1 -> "Digit must be 0-9"
            // toIntOrNull gives null for text such as "a" or "-", and the elvis turns that null
            // into true, so the entry is rejected. "7" passes because 7 is in 0..9.
            digit.toIntOrNull()?.let { it !in 0..9 } ?: true -> "Digit must be 0-9"
            panna.isEmpty() -> "Please enter close panna"
            // A panna passes when it has exactly three characters; this check does not look at
            // what those characters are.
            panna.length != 3 -> "Panna must be 3 digits"
            pointsStr.isEmpty() -> "Please enter points"
            // Values outside the Int range make toIntOrNull return null, so they are rejected like
            // text. "0" fails the less-than-1 test, so every stored bid has at least 1 point.
            pointsStr.toIntOrNull()?.let { it < 1 } ?: true -> "Please enter valid points"
            !isSessionStillOpen("Open") -> "Open session is closed"
            else -> null
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }

        // toInt cannot throw here, because the when above already proved that pointsStr parses to
        // at least 1.
        bidsList.add(HalfSangamBid("Open", digit, panna, pointsStr.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()
        etOpenDigit.text.clear()
        etClosePanna.text.clear()
        etOpenPoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Mirrors addOpenSessionBid for the Close form. The close digit is stored in digit and the
     * open panna in panna, and submitBids maps them back to close_digit and open_panna. A Close
     * bid is also refused once the open time has passed.
     */
    private fun addCloseSessionBid() {
        val openPanna = etOpenPanna.text.toString()
        val closeDigit = etCloseDigit.text.toString()
        val pointsStr = etClosePoints.text.toString()

        val error: String? = when {
            openPanna.isEmpty() -> "Please enter open panna"
            openPanna.length != 3 -> "Panna must be 3 digits"
            closeDigit.isEmpty() -> "Please enter close digit"
            closeDigit.length != 1 -> "Digit must be 0-9"
            closeDigit.toIntOrNull()?.let { it !in 0..9 } ?: true -> "Digit must be 0-9"
            pointsStr.isEmpty() -> "Please enter points"
            pointsStr.toIntOrNull()?.let { it < 1 } ?: true -> "Please enter valid points"
            !isSessionStillOpen("Open") -> "Half Sangam betting is closed"
            else -> null
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }

        bidsList.add(HalfSangamBid("Close", closeDigit, openPanna, pointsStr.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()
        etOpenPanna.text.clear()
        etCloseDigit.text.clear()
        etClosePoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Recomputes the bid count, the point total and the empty-state visibility from bidsList.
     * Example: with a balance of 500 and bids of 200 and 400, the total is 600 and shows in red.
     * Deleting the 400 bid leaves 200, shown in the primary colour.
     */
    fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val totalPts = bidsList.sumOf { it.points }
        tvTotalPoints.text = totalPts.toString()
        // Highlight in red if exceeds balance
        tvTotalPoints.setTextColor(
            if (totalPts > currentBalance) resources.getColor(android.R.color.holo_red_dark, null)
            else resources.getColor(R.color.primary, null)
        )
        tvEmptyBids.visibility = if (bidsList.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bidsList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Checks three things locally before any network call: the list is non-empty, the total is no
     * larger than currentBalance, and a mobile number is stored. Each failed check shows a toast
     * and returns with the button still enabled.
     */
    private fun submitBids() {
        if (bidsList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
            return
        }

        // Check total points vs balance
        val totalPts = bidsList.sumOf { it.points }
        // A total equal to the balance is allowed. With a balance of 500, a 500-point list is sent
        // and a 501-point list is refused.
        if (totalPts > currentBalance) {
            Toast.makeText(this, "Insufficient balance! Need ₹$totalPts but have ₹$currentBalance", Toast.LENGTH_LONG).show()
            return
        }

        // Uses the same preferences file and key as fetchBalance, and the value is trimmed before
        // use.
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        val mobile = prefs.getString("user_mobile", null)?.trim()

        if (mobile.isNullOrEmpty()) {
            Toast.makeText(this, "Missing user mobile, please re-login", Toast.LENGTH_SHORT).show()
            return
        }

        // The button is disabled before the coroutine starts and re-enabled only in the final Main
        // block. A second tap therefore cannot start another loop while one is running.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bidsList.toList()

        lifecycleScope.launch(Dispatchers.IO) {
            var successCount = 0
            var failCount = 0

            // Bids go out one request at a time, and one failure does not stop the rest;
            // exceptions are counted as failures. Each placed bid leaves the list at once, so a
            // retry sends only the failed ones.
            for (bid in toSend) {
                try {
                    val requestData = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to marketName,
                        "game_type" to "6", // 6 = Half Sangam
                        "amount" to bid.points.toDouble(),
                        "session" to bid.session.lowercase()
                    )

                    // Add appropriate digits based on session
                    if (bid.session == "Open") {
                        // OPEN session: OPEN digit + CLOSE panna
                        requestData["open_digit"] = bid.digit
                        requestData["close_panna"] = bid.panna
                    } else {
                        // CLOSE session: OPEN panna + CLOSE digit
                        requestData["open_panna"] = bid.panna
                        requestData["close_digit"] = bid.digit
                    }

                    // If this call throws, the rest of the iteration is skipped, so the bid is
                    // neither removed nor counted as a success.
                    val response = RetrofitClient.apiService.placeBid(requestData)
                    val (success, _) = parseResult(response)
                    // Only the success flag from parseResult drives the counts; its message is
                    // dropped. HalfSangamBid is a data class, so remove drops the first element
                    // equal in all four fields. For duplicate bids, that is one identical copy per
                    // success.
                    if (success) successCount++ else failCount++
                    if (success) withContext(Dispatchers.Main) { bidsList.remove(bid); bidsAdapter.notifyDataSetChanged(); updateDisplay() }
                } catch (e: Exception) {
                    failCount++
                    e.printStackTrace()
                }
            }

            // Runs once after every bid has been tried. It restores the button label from the
            // string resource and picks one of three outcomes from the two counters.
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)

                // Placed bids have already left the list; after partial or total failure the
                // failed ones stay, and bids added meanwhile stay in any case.
                if (failCount == 0) {
                    // The per-bid removals have already refreshed the list views; fetchBalance
                    // then reloads the wallet balance.
                    Toast.makeText(this@HalfSangamActivity, "All $successCount bids placed successfully!", Toast.LENGTH_LONG).show()
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance()
                } else if (successCount > 0) {
                    // When some bids were placed, the balance is reloaded. When every bid failed,
                    // nothing was placed and the balance is left as it was.
                    Toast.makeText(this@HalfSangamActivity, "$successCount bids placed, $failCount failed", Toast.LENGTH_LONG).show()
                    fetchBalance()
                } else {
                    Toast.makeText(this@HalfSangamActivity, "Failed to place bids. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sends the trimmed stored mobile number to the wallet endpoint. It updates currentBalance and
     * the label only for an HTTP success whose body has success true; any other outcome, including
     * an exception, changes neither. With no stored mobile it returns without a request.
     */
    fun fetchBalance() {
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        val mobileRaw = prefs.getString("user_mobile", null) ?: return
        val mobile = mobileRaw.trim()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val requestData = mapOf("mobile" to mobile)
                val response = RetrofitClient.apiService.getWalletBalance(requestData)
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data?.success == true) {
                        // Commas are stripped, the value is parsed as a double, then truncated:
                        // "1,250.75" becomes 1250.75 and then 1250. A missing balance becomes "0",
                        // and unparsable text also gives 0.
                        val balanceStr = data.data?.balance?.replace(",", "") ?: "0"
                        currentBalance = balanceStr.toDoubleOrNull()?.toInt() ?: 0
                        withContext(Dispatchers.Main) { tvBalance.text = "₹$currentBalance" }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Maps a placeBid response to a success flag and a message. A non-2xx status is a failure
     * carrying the raw HTTP message. For a 2xx, a body that is not a map, or a map without a
     * Boolean "success", counts as success; {"success": false, "message": "x"} gives (false, "x").
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.raw().message}")
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Only starts the first countdown; updateTimer does all the work.
     */
    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down from now to the open time and shows the remainder as hh:mm:ss. If the open time
     * has passed, or openTime fails to parse, the label shows 00:00:00 and no timer starts.
     */
    private fun updateTimer() {
        countDownTimer?.cancel()

        try {
            // openTime is upper-cased so that a value like "10:00 am" matches the English AM/PM
            // pattern. The "h" field accepts one- or two-digit hours.
            val formatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
            val now = LocalTime.now()

            // Countdown always runs to the open time
            val targetTime = LocalTime.parse(openTime.uppercase(), formatter)

            // A duration between two LocalTime values ignores the date, so it is negative whenever
            // the open time is earlier in the day than now.
            val duration = java.time.Duration.between(now, targetTime)

            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
            } else {
                val milliseconds = duration.toMillis()
                // Example: at 9:15:30 with an open time of 10:00 AM, the timer starts at 2,670,000
                // ms, which displays as 00:44:30. It ticks every 1000 ms.
                countDownTimer = object : CountDownTimer(milliseconds, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Example: 3,723,000 ms leaves 123,000 after the hour, which gives 2
                        // minutes. 3,723,000 % 60000 is 3,000, which gives 3 seconds, so the label
                        // reads 01:02:03.
                        val hours = millisUntilFinished / 3600000
                        val minutes = (millisUntilFinished % 3600000) / 60000
                        val seconds = (millisUntilFinished % 60000) / 1000
                        tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    }
                    // Reaching zero means the open time has arrived, which closes betting for both
                    // sessions, so the screen is finished.
                    override fun onFinish() {
                        tvTimer.text = "00:00:00"
                        Toast.makeText(
                            this@HalfSangamActivity,
                            "Half Sangam betting is closed. Open session has ended.",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                }.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }

    /**
     * Runs once from onCreate. If the open time has passed, the user sees a toast and the screen
     * finishes. Otherwise the Open form is selected, which also starts the first countdown.
     */
    private fun checkSessionAvailability() {
        if (!isSessionStillOpen("Open")) {
            Toast.makeText(
                this,
                "Half Sangam betting is closed. Open session has ended.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        } else {
            selectSession("Open")
        }
    }

    /**
     * True only while the current time is strictly before the cutoff; at exactly the cutoff it is
     * already false. Every caller in this class passes "Open", so only openTime is ever read.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        return try {
            val formatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
            val now = LocalTime.now()

            val cutoffTime = if (session == "Open") {
                LocalTime.parse(openTime.uppercase(), formatter)
            } else {
                LocalTime.parse(closeTime.uppercase(), formatter)
            }

            now.isBefore(cutoffTime)
        } catch (e: Exception) {
            // A cutoff that fails to parse, such as "10.00 AM", is treated as closed, so the
            // screen shuts at start instead of taking bids.
            e.printStackTrace()
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks and the onFinish call once the screen is destroyed.
        countDownTimer?.cancel()
    }

    // Adapter for Half Sangam bids
    class HalfSangamBidsAdapter(
        private val bids: List<HalfSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<HalfSangamBidsAdapter.ViewHolder>() {

        /**
         * Looks up the five row views once per inflated row, so binding only sets text and the
         * delete listener.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSession: TextView = view.findViewById(R.id.tvSession)
            val tvDigit: TextView = view.findViewById(R.id.tvDigit)
            val tvPanna: TextView = view.findViewById(R.id.tvPanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_half_sangam_bid, parent, false)
            return ViewHolder(view)
        }

        /**
         * Fills a row from the bid at this position. The panna column shows the close panna for
         * Open bids and the open panna for Close bids, following how the add methods store them.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bid = bids[position]
            holder.tvSession.text = bid.session
            holder.tvDigit.text = bid.digit
            holder.tvPanna.text = bid.panna
            holder.tvPoints.text = bid.points.toString()
            // The listener captures the position at bind time and passes it to the activity's
            // callback, which removes that index from bidsList.
            holder.ivDelete.setOnClickListener { onDeleteClick(position) }
        }

        /**
         * Reads the size of the shared list, so the count follows changes the activity makes to
         * it.
         */
        override fun getItemCount() = bids.size
    }
}
