package com.gartadex.ui

import android.graphics.Color
import android.os.Bundle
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
import app.compat.LayoutColorCompat
import app.compat.TimeFormatterCompat
import com.gartadex.R
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * One pana at a time: single, double or triple pana by gtype 3, 4 or 5. The countdown, balance
 * and submit run through SessionTimer, BalanceFetcher and BidSubmitter.
 */
class PannaActivity : BaseLocaleActivity() {
    private lateinit var prefManager: PrefManager

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etPana: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    internal var currentBalance = 0.0
    internal var gameName = ""
    private var gameType = ""
    internal var gtype = 3
    private var openTime = ""
    private var closeTime = ""

    internal val bids = mutableListOf<PanaBid>()
    internal var selectedSession = "Open"
    internal var isOpenSessionAvailable = true
    internal var isCloseSessionAvailable = true

    internal lateinit var bidsAdapter: BidsAdapter
    private var sessionTimer: SessionTimer? = null

    companion object {
        /** 3, 4 or 5 when [pana] is in the single, double or triple pana table; null otherwise. */
        fun panaType(pana: String): Int? = when {
            SinglePanaBulkActivity.SINGLE_PANA_MAP.values.any { pana in it } -> 3
            DoublePanaBulkActivity.DOUBLE_PANA_MAP.values.any { pana in it } -> 4
            SPDPTPActivity.TRIPLE_PANA_MAP.values.any { pana in it } -> 5
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panna)

        prefManager = PrefManager(this)

        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gtype = intent.getIntExtra("gtype", 3)
        gameType = intent.getStringExtra("game_type")
            ?: when (gtype) { 4 -> "Double Pana"; 5 -> "Triple Panna"; else -> "Single Pana" }
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""

        if (intent.getBooleanExtra("close_session_only", false)) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        // Starline has only the Open session.
        if (intent.getBooleanExtra("is_starline", false)) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }
        if (hasPassed(openTime)) isOpenSessionAvailable = false
        if (hasPassed(closeTime)) isCloseSessionAvailable = false
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"

        initViews()
        setupClickListeners()
        bidsAdapter = BidsAdapter(bids) { deleteBid(it) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
        updateTimer()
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
        etPana = findViewById(R.id.etPana)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        prefManager.getMobile()?.trim()?.let { mobile ->
            lifecycleScope.launch(Dispatchers.IO) { BalanceFetcher(mobile, this@PannaActivity).run() }
        }

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_single)
        tvDate.text = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date())
        updateSessionButtons()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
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
        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun addBid() {
        if (!isSessionStillOpen(selectedSession)) return
        val pana = etPana.text.toString().trim()
        val points = etPoints.text.toString().toIntOrNull()
        // The pana must be in the table of this screen's type, e.g. "128" is a single pana of 1.
        if (panaType(pana) != gtype) {
            showToast("Please enter a valid $gameType")
            return
        }
        if (points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }
        bids.add(PanaBid(System.currentTimeMillis().toString(), pana, points, selectedSession))
        bidsAdapter.notifyItemInserted(bids.size - 1)
        etPana.text.clear()
        etPoints.text.clear()
        updateDisplay()
        showToast(getString(R.string.bid_added))
    }

    private fun deleteBid(bid: PanaBid) {
        val index = bids.indexOf(bid)
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }
        // A bid whose session has closed stops the submit; isSessionStillOpen shows why.
        if (bids.any { !isSessionStillOpen(it.session) }) return
        val mobile = prefManager.getMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // BidSubmitter checks the server balance first, then places one bid per pana.
        val totalPoints = bids.sumOf { it.points }.toDouble()
        // The bids as they stand now; the list itself may change on the main thread while these are sent.
        val toSend = bids.toList()
        lifecycleScope.launch(Dispatchers.IO) { BidSubmitter(mobile, totalPoints, toSend, this@PannaActivity).run() }
    }

    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.message()}")
        // A missing or non-boolean "success" counts as success.
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    /** Reaching the exact time counts as passed; an empty or unparseable time never passes. */
    private fun hasPassed(time: String): Boolean {
        val t = parseTimeString(time) ?: return false
        return !LocalTime.now().isBefore(t)
    }

    private fun isSessionStillOpen(session: String): Boolean {
        if (session == "Open" && hasPassed(openTime)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            if (isCloseSessionAvailable) selectedSession = "Close"
            updateSessionButtons()
            return false
        }
        if (session == "Close" && hasPassed(closeTime)) {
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

    private fun parseTimeString(timeStr: String): LocalTime? {
        val cleaned = timeStr.trim().uppercase(Locale.ENGLISH)
        val formatters = listOf(
            TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
            DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
            TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
        )
        for (formatter in formatters) {
            try {
                return LocalTime.parse(cleaned, formatter)
            } catch (_: Exception) {
            }
        }
        return null
    }

    internal fun updateSessionButtons() {
        val (selected, other) = if (selectedSession == "Open") btnOpenSession to btnCloseSession else btnCloseSession to btnOpenSession
        selected.setBackgroundResource(R.drawable.session_btn_selected)
        selected.setTextColor(Color.WHITE)
        other.setBackgroundResource(R.drawable.session_btn_unselected)
        other.setTextColor(Color.parseColor("#666666"))
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /** Counts down to the selected session's time; SessionTimer switches Open to Close at zero. */
    internal fun updateTimer() {
        sessionTimer?.cancel()
        val now = LocalTime.now()
        val target = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        val millis = if (target != null && now.isBefore(target)) Duration.between(now, target).seconds * 1000 else 0L
        if (millis <= 0L) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }
        sessionTimer = SessionTimer(millis, this).also { it.start() }
    }

    internal fun updateDisplay() {
        tvEmptyBids.visibility = if (bids.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bids.isEmpty()) View.GONE else View.VISIBLE
        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"
        tvTotalPoints.setTextColor(
            if (totalPoints > currentBalance) Color.parseColor("#F44336") else LayoutColorCompat.getPrimaryColor(resources)
        )
    }

    internal fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        sessionTimer?.cancel()
    }

    inner class BidsAdapter(
        private val bids: List<PanaBid>,
        private val onDelete: (PanaBid) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        override fun getItemCount() = bids.size

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder =
            BidViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bid, parent, false))

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: PanaBid) {
                tvSession.text = bid.session
                tvDigit.text = bid.pana
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid) }
            }
        }
    }
}
