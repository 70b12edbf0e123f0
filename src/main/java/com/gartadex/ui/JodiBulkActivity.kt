/*
 * Lets a user collect two-digit jodi numbers from 00 to 99, set points per jodi, and place one bid
 * per jodi against the wallet balance. Game details come from intent extras in onCreate. Jodis
 * arrive through the input watcher or the add button, then pass through addJodi into
 * selectedJodis, a list that JodiChipAdapter reads directly; each change is followed by a notify
 * call and updateDisplay. submitBids checks a fresh balance on the IO dispatcher, then sends bids
 * one at a time and removes each placed jodi on the main thread. A countdown to the open time
 * closes the screen when it ends.
 */
package com.gartadex.ui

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
import com.gartadex.network.WalletResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.util.Date
import java.util.Locale

class JodiBulkActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    internal lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView

    private lateinit var etJodi: EditText
    private lateinit var btnAddJodi: Button
    private lateinit var rvJodis: RecyclerView
    private lateinit var tvEmptyJodis: TextView
    private lateinit var tvJodiCount: TextView
    private lateinit var btnClearAll: TextView

    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView

    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalJodis: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    /**
     * Each entry is a two-character, zero-padded string, and addJodi keeps out duplicates. The
     * adapter holds this same list, so every change here must be followed by the matching notify
     * call.
     */
    internal val selectedJodis = mutableListOf<String>()
    private lateinit var jodiAdapter: JodiChipAdapter
    /**
     * The wallet balance last read by fetchBalance, 0.0 until a read succeeds. Only updateDisplay
     * reads it, for the red warning; submitBids uses its own fresh local balance.
     */
    internal var currentBalance = 0.0
    private var gameId = 0
    internal var gameName = ""
    private var gameType = ""
    /**
     * Sent as the game_type field of every bid. The string gameType is only shown in the header.
     */
    internal var gtype = 2
    private var openTime = ""
    private var closeTime = ""
    private var countDownTimer: CountDownTimer? = null
    private lateinit var prefManager: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi_bulk)

        prefManager = PrefManager(this)

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi Bulk"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""

        // initViews must run first because the setup methods and updateDisplay use the lateinit
        // views; updateDisplay at the end shows the empty-list state.
        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupJodiInputWatcher()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()
    }

    private fun fetchBalance() {
        // With no stored mobile the balance is not fetched and the field stays at 0.0.
        val mobile = prefManager.mobile?.trim() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body: WalletResponse? = response.body()
                    if (body != null && body.success) {
                        // Thousands separators are stripped, so "1,250.50" becomes 1250.5; a
                        // missing or unparseable value becomes 0.0.
                        val balance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        currentBalance = balance
                        withContext(Dispatchers.Main) {
                            // %.0f rounds half up, so 1250.5 shows as ₹1251.
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore balance fetch errors
            }
        }
    }

    /**
     * A non-2xx response is a failure carrying the HTTP status message. On 2xx, only a Map body
     * can report failure, and only through a Boolean success value of false. A missing or
     * non-Boolean success key counts as success, and a non-Map or null body is success with no
     * message.
     */
    internal fun parseResult(response: Response<*>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return Pair(false, "Failed: ${response.raw().message}")
        }
        val body = response.body()
        val success = when (body) {
            is Map<*, *> -> (body["success"] as? Boolean) ?: true
            else -> true
        }
        val message = when (body) {
            is Map<*, *> -> body["message"] as? String
            else -> null
        }
        return Pair(success, message)
    }

    internal fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)

        etJodi = findViewById(R.id.etJodi)
        btnAddJodi = findViewById(R.id.btnAddJodi)
        rvJodis = findViewById(R.id.rvJodis)
        tvEmptyJodis = findViewById(R.id.tvEmptyJodis)
        tvJodiCount = findViewById(R.id.tvJodiCount)
        btnClearAll = findViewById(R.id.btnClearAll)

        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)

        tvBalance = findViewById(R.id.tvBalance)
        tvTotalJodis = findViewById(R.id.tvTotalJodis)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Enter Jodi numbers to place bulk bid"

        // The date uses the device locale, so month names follow the system language.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }

    private fun setupRecyclerView() {
        // Chip removal goes through removeJodi, which keeps the list and the adapter's positions
        // in step.
        jodiAdapter = JodiChipAdapter(selectedJodis) { jodi -> removeJodi(jodi) }
        rvJodis.layoutManager = GridLayoutManager(this, 5)
        rvJodis.adapter = jodiAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnAddJodi.setOnClickListener {
            val jodi = etJodi.text.toString().trim()
            if (jodi.isNotEmpty()) {
                // The button path pads one digit, so "7" becomes "07"; input longer than two
                // characters is ignored with no message. Non-numeric text reaches addJodi, which
                // rejects it.
                val normalizedJodi = when (jodi.length) {
                    1 -> "0$jodi"
                    2 -> jodi
                    else -> return@setOnClickListener
                }
                addJodi(normalizedJodi)
            } else {
                showToast("Please enter a Jodi number")
            }
        }

        btnClearAll.setOnClickListener { clearAllJodis() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupJodiInputWatcher() {
        etJodi.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Two characters add the jodi at once, so single digits still need the button.
                // addJodi clears the field, which fires this watcher again with empty text, and
                // that does nothing.
                if (text.length == 2) addJodi(text)
            }
        })
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit to the points recomputes the totals.
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    private fun addJodi(jodiInput: String) {
        // The parse accepts a sign, so "-1" fails the range check and "+5" passes as 5 and becomes
        // "05".
        val num = jodiInput.toIntOrNull()
        if (num == null || num < 0 || num > 99) {
            showToast("Invalid Jodi. Enter 00-99")
            etJodi.text.clear()
            return
        }

        // Re-padding makes "7" and "07" the same key, so the text comparison below catches them as
        // duplicates.
        val normalizedJodi = String.format("%02d", num)
        if (selectedJodis.contains(normalizedJodi)) {
            showToast("Jodi $normalizedJodi already added")
            etJodi.text.clear()
            return
        }

        selectedJodis.add(normalizedJodi)
        // New jodis are appended, so the inserted position is always the last index.
        jodiAdapter.notifyItemInserted(selectedJodis.size - 1)
        etJodi.text.clear()
        updateDisplay()
        showToast("Jodi $normalizedJodi added")
    }

    private fun removeJodi(jodi: String) {
        // Finding the index first lets the adapter be told the exact position removed. An absent
        // jodi, for example one already removed by a chip tap during submission, is a no-op.
        val index = selectedJodis.indexOf(jodi)
        if (index != -1) {
            selectedJodis.removeAt(index)
            jodiAdapter.notifyItemRemoved(index)
            updateDisplay()
        }
    }

    private fun clearAllJodis() {
        selectedJodis.clear()
        // Every position changed at once, so the whole data set is refreshed.
        jodiAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun updateDisplay() {
        val count = selectedJodis.size

        if (count == 0) {
            tvEmptyJodis.visibility = View.VISIBLE
            rvJodis.visibility = View.GONE
        } else {
            tvEmptyJodis.visibility = View.GONE
            rvJodis.visibility = View.VISIBLE
        }

        tvJodiCount.text = "$count Jodis"
        tvTotalJodis.text = count.toString()
        updateTotalPreview()

        // Empty or non-numeric points count as 0. The product is a Long, so a large count times a
        // large Int cannot overflow.
        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val total = count * points.toLong()
        tvTotalPoints.text = "₹$total"

        // The check uses the cached balance. For example, 60 against a balance of 50.0 turns the
        // total red.
        val isInsufficient = total > currentBalance
        val color = if (isInsufficient) 0xFFF44336.toInt() else LayoutColorCompat.getPrimaryColor(resources)
        tvTotalPoints.setTextColor(color)
    }

    /**
     * Builds the preview from the same inputs. For example, 3 jodis at 10 points gives "3 Jodis x
     * ₹10 = ₹30".
     */
    private fun updateTotalPreview() {
        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val count = selectedJodis.size
        val total = count * points.toLong()
        tvTotalPreview.text = "$count Jodis x ₹$points = ₹$total"
    }

    private fun submitBids() {
        if (selectedJodis.isEmpty()) {
            showToast("Please add at least one Jodi")
            return
        }

        val pointsText = etPoints.text.toString().trim()
        val pointsPerJodi = pointsText.toIntOrNull()
        // An empty, non-numeric, zero or negative value stops the submission before anything is
        // sent.
        if (pointsText.isEmpty() || pointsPerJodi == null || pointsPerJodi <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val mobile = prefManager.mobile?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The list is non-empty and points are at least 1 here, so this total is at least 1.
        val totalRequired = selectedJodis.size * pointsPerJodi.toLong()
        // The jodis as they stand now; the chips may change on the main thread while these are sent.
        val toSend = selectedJodis.toList()

        // Blocks a second submission while the coroutine runs. Each way out of the coroutine turns
        // the button back on.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The balance is fetched again rather than taken from the field. The local
                // currentBalance shadows the field, which stays unchanged. An unsuccessful
                // response leaves 0.0, which is always below totalRequired.
                val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var currentBalance = 0.0
                if (walletResponse.isSuccessful) {
                    val wb = walletResponse.body()
                    if (wb != null && wb.success) {
                        currentBalance = wb.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }

                // For example, a balance of 50.0 with 6 jodis at 10 points is rejected with
                // "Available: ₹50.00".
                if (currentBalance < totalRequired) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBalance)}")
                    }
                    return@launch
                }

                var lastError: String? = null
                var successCount = 0

                // Bids go one request per jodi, in the order they were added, and stop at the
                // first failure. Bids sent before that failure stay placed, and successCount is
                // how many there were; each placed jodi leaves the chips, so another try sends
                // only the rest.
                for (jodi in toSend) {
                    // amount is the points for this one jodi, not the total. session is always
                    // "open", and the jodi goes in open_digit.
                    val request = linkedMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to pointsPerJodi.toDouble(),
                        "session" to "open",
                        "open_digit" to jodi
                    )
                    val response = RetrofitClient.apiService.placeBid(request)
                    // An exception from placeBid skips this check and goes to the catch block, so
                    // successCount is not reported in that case.
                    val (success, message) = parseResult(response)
                    if (!success) {
                        lastError = message ?: "Failed to place bid"
                        break
                    }
                    successCount++
                    withContext(Dispatchers.Main) { removeJodi(jodi) }
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // The screen closes only when every jodi was placed.
                    if (lastError == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else {
                        if (successCount > 0) {
                            showToast("$successCount bids placed. Error: $lastError")
                        } else {
                            showToast(lastError)
                        }
                    }
                }

            } catch (e: Exception) {
                // Covers network or parsing exceptions from the balance check or any bid. Jodis
                // placed before the exception have already left the chips.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Counts down to today's open time. If the time cannot be parsed or has already passed, it
     * shows 00:00:00 in the error colour, starts no timer and leaves the screen open.
     */
    private fun startCountdown() {
        countDownTimer?.cancel()

        val now = LocalTime.now()
        val startTime = parseTimeString(openTime)

        val timeLeftMillis = if (startTime != null && now.isBefore(startTime)) {
            val duration = Duration.between(now, startTime)
            // Whole seconds are kept, so 90.7 s left starts the timer at 90000 ms.
            val seconds = duration.seconds
            if (seconds > 0) seconds * 1000 else 0L
        } else {
            0L
        }

        if (timeLeftMillis <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(timeLeftMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3725000 ms is 3725 s, shown as 01:02:05.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                // Turns red in the last five minutes, below 300 s.
                val color = if (totalSeconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiBulkActivity, color))
            }

            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiBulkActivity, R.color.error))
                showToast("Jodi betting is now closed!")
                // Leaves the screen once the open time is reached.
                finish()
            }
        }.start()
    }

    /**
     * The input is trimmed and upper-cased with the English locale, then each formatter is tried
     * in list order and the first one that parses wins. Null means none matched, which includes an
     * empty open_time.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
                DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
                DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
                TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(cleanTime, formatter)
                } catch (e: Exception) { continue }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Back closes the screen directly.
     */
    override fun onBackPressed() { finish() }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the timer so onFinish cannot toast or finish after the activity is
        // gone.
        countDownTimer?.cancel()
    }

    /**
     * Reads the activity's selectedJodis by reference, so positions always refer to the live list
     * and the activity's notify calls keep it current.
     */
    inner class JodiChipAdapter(
        private val jodis: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<JodiChipAdapter.ChipViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jodi_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(jodis[position])
        }

        override fun getItemCount(): Int = jodis.size

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodiNumber: TextView = itemView.findViewById(R.id.tvJodiNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(jodi: String) {
                tvJodiNumber.text = jodi
                // The listener is set again on each bind, so a recycled holder removes the jodi it
                // now shows.
                btnRemove.setOnClickListener { onRemove(jodi) }
            }
        }
    }
}
