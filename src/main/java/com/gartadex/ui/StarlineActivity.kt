package com.gartadex.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.background.PrefManager
import app.compat.DateFormatterCompat
import app.compat.TimeFormatterCompat
import com.gartadex.R
import com.gartadex.network.Game
import com.gartadex.network.ResultItem
import com.gartadex.network.RetrofitClient
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows starline games in a two-column grid. Each card takes its result from the game itself, or
 * failing that from a separately fetched result list. The screen also shows the wallet balance and
 * links to the starline winning history and to notifications.
 */
class StarlineActivity : BaseLocaleActivity() {

    private lateinit var rvGames: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvWalletBalance: TextView
    private lateinit var prefManager: PrefManager
    private val adapter = StarlineGamesAdapter()
    /**
     * Holds results keyed by normalizeName(gameName). It is rebuilt on every successful
     * loadResults and read by VH.bind as the fallback source. When two results normalize to the
     * same key, the one later in the response wins.
     */
    private val resultsByName = mutableMapOf<String, ResultItem>()
    /**
     * parseTime tries tf12 first and falls back to tf24, both with English symbols so parsing does
     * not depend on the device locale.
     */
    private val tf12 = TimeFormatterCompat.amPmFormatter(Locale.ENGLISH)
    private val tf24 = DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starline)

        prefManager = PrefManager(this)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        tvEmpty = findViewById(R.id.tvEmpty)
        rvGames = findViewById(R.id.rvStarlineGames)
        // The span count of 2 gives two cards per row.
        rvGames.layoutManager = GridLayoutManager(this, 2)
        rvGames.adapter = adapter

        findViewById<View>(R.id.tabHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).putExtra(WinningActivity.EXTRA_MARKET_TYPE, "starline"))
        }
        findViewById<View>(R.id.tabNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // These three calls each launch their own coroutine, so the responses can arrive in any
        // order. Games and results are joined at bind time, and loadResults triggers a rebind, so
        // either order gives the same cards.
        fetchWallet()
        loadGames()
        loadResults()
    }

    private fun fetchWallet() {
        // With no stored mobile number no request is made, and the balance keeps whatever text the
        // layout gives it.
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )
                if (response.isSuccessful) {
                    // A successful response with no body, data or balance shows 0. A failed
                    // response or an exception leaves the text unchanged without any message.
                    val balance = response.body()?.data?.balance ?: "0"
                    withContext(Dispatchers.Main) {
                        tvWalletBalance.text = "₹${balance.trim()}"
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * retryCount counts earlier attempts. After an unsuccessful response, success not true, or any
     * exception, the method waits 1.5 s and tries again, up to three retries, so four requests at
     * most. After the last failure the grid and empty view keep their previous state.
     */
    private fun loadGames(retryCount: Int = 0) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getGames(mapOf("market_type" to "starline"))
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    val games = body.data.games
                    withContext(Dispatchers.Main) {
                        adapter.setGames(games)
                        // tvEmpty and the grid are toggled opposite each other, so exactly one of
                        // them is visible after a successful load.
                        tvEmpty.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
                        rvGames.visibility = if (games.isEmpty()) View.GONE else View.VISIBLE
                    }
                } else if (retryCount < 3) {
                    // The delay runs inside lifecycleScope, so a retry still waiting is cancelled
                    // when the activity is destroyed.
                    delay(1500)
                    withContext(Dispatchers.Main) { loadGames(retryCount + 1) }
                }
            } catch (_: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadGames(retryCount + 1) }
                }
            }
        }
    }

    private fun loadResults(retryCount: Int = 0) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Fetch the latest 200 results from the API
                val response = RetrofitClient.apiService.getResults(mapOf("limit" to "200"))
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    withContext(Dispatchers.Main) {
                        // Clearing and refilling happen on the main thread, the same thread bind
                        // reads from, so a card never sees a half-built map. A failed load leaves
                        // the previous map intact, because the clear only runs on success.
                        resultsByName.clear()
                        body.data?.results?.forEach { item ->
                            val key = normalizeName(item.gameName)
                            // Results whose name is null or only whitespace normalize to an empty
                            // key and are skipped.
                            if (key.isNotEmpty()) {
                                resultsByName[key] = item
                            }
                        }
                        // Every card is rebound so that cards bound before the results arrived
                        // pick up the fallback values.
                        adapter.notifyDataSetChanged()
                    }
                } else if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadResults(retryCount + 1) }
                }
            } catch (_: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { loadResults(retryCount + 1) }
                }
            }
        }
    }

    private fun normalizeName(name: String?): String {
        if (name == null) return ""
        return name.lowercase().trim().replace("\\s+".toRegex(), "")
    }

    inner class StarlineGamesAdapter :
        RecyclerView.Adapter<StarlineGamesAdapter.VH>() {
        /**
         * The adapter keeps its own list, which only setGames replaces as a whole.
         */
        private val games = mutableListOf<Game>()

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvTime: TextView = itemView.findViewById(R.id.tvStarlineTime)
            private val tvResult: TextView = itemView.findViewById(R.id.tvStarlineResult)
            private val tvStatus: TextView = itemView.findViewById(R.id.tvStarlineStatus)
            private val dotStatus: View = itemView.findViewById(R.id.dotStatus)
            private val btnPlay: TextView = itemView.findViewById(R.id.btnStarlinePlay)

            fun bind(game: Game) {
                tvTime.text = game.openTime

                // ── Result ────────────────────────────────────────────────────
                // Priority: game.result (from getGames API) → resultsByName fallback
                val fallbackResult = resultsByName[normalizeName(game.gameName)]
                // Each field falls back on its own. If game.result exists but has no openPanna,
                // the panna comes from the fetched results while the digit may still come from
                // game.result.
                val openPanna = game.result?.openPanna ?: fallbackResult?.openPanna
                val openDigit = game.result?.openDigit ?: fallbackResult?.openDigit

                // The markers "---" and "-" count as missing, just like null or blank. For
                // example, panna "123" with digit "6" shows "123-6", and nothing from either
                // source shows "***-*".
                val validPanna = !openPanna.isNullOrBlank() && openPanna != "---"
                val validDigit = !openDigit.isNullOrBlank() && openDigit != "-"
                val panna = if (validPanna) openPanna!! else "***"
                val digit = if (validDigit) openDigit!! else "*"
                tvResult.text = "$panna-$digit"

                // ── Status & button ───────────────────────────────────────────
                // Closed if close_digit is present
                val closeDigit = game.result?.closeDigit ?: fallbackResult?.closeDigit
                // The closed state depends only on a non-blank close digit, not on the clock. Any
                // non-blank value, including "-", marks the card closed.
                val isClosed = !closeDigit.isNullOrBlank()

                val statusStr: String
                val statusColor: Int
                val dotDrawable: Int
                val btnTextRes: Int
                val btnBg: Int

                if (isClosed) {
                    statusStr = getString(R.string.market_status_closed)
                    statusColor = 0xFFF44336.toInt()
                    dotDrawable = R.drawable.btn_play_closed_red
                    btnTextRes = R.string.starline_status_closed
                    btnBg = R.drawable.btn_play_closed_red
                } else {
                    statusStr = getString(R.string.game_status_running)
                    statusColor = 0xFF22C55E.toInt() // green
                    dotDrawable = R.drawable.btn_play_now_green
                    btnTextRes = R.string.starline_play_game
                    btnBg = R.drawable.btn_play_now_green
                }

                tvStatus.text = statusStr
                tvStatus.setTextColor(statusColor)
                dotStatus.setBackgroundResource(dotDrawable)
                btnPlay.text = getString(btnTextRes)
                btnPlay.setBackgroundResource(btnBg)
                btnPlay.setTextColor(Color.WHITE)
                // The listener captures isClosed and game at bind time, and a rebind replaces it
                // with current values.
                btnPlay.setOnClickListener {
                    if (isClosed) {
                        Toast.makeText(this@StarlineActivity, "Market is currently closed", Toast.LENGTH_SHORT).show()
                    } else {
                        openGamePlay(game)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_starline_card, parent, false))

        override fun getItemCount() = games.size
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(games[position])

        fun setGames(list: List<Game>) {
            games.clear()
            games.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Passes the game's id, name and times as extras, with is_starline set to true.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean = false) {
        startActivity(Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            putExtra("close_session_only", false)
            putExtra("is_starline", true)
        })
    }

    /**
     * Works out the market state from the game's open and close times compared with now.
     * alreadyClosed returns Closed straight away. Both times are placed on now's date. When close
     * is not after open, as for open 22:00 and close 02:00, the close is passed through
     * TimeFormatterCompat.plusOneDay. If the close cannot be parsed, the time never yields Closed.
     */
    private fun determineStarlineState(
        game: Game,
        includeClose: Boolean = false,
        alreadyClosed: Boolean = false,
        now: LocalDateTime = LocalDateTime.now()
    ): MarketState {
        if (alreadyClosed) return MarketState.Closed
        // With includeClose, the only outcomes are Closed (at or after the adjusted close) and
        // CloseSessionOnly; Open is never returned.
        return if (includeClose) {
            val today = now.toLocalDate()
            val closeT = parseTime(game.closeTime)
            val openT = parseTime(game.openTime)
            val closeDT = closeT?.let { LocalDateTime.of(today, it) }
            val openDT = openT?.let { LocalDateTime.of(today, it) }
            val adjustedClose = if (openDT != null && closeDT != null && !closeDT.isAfter(openDT)) {
                TimeFormatterCompat.plusOneDay(closeDT)
            } else {
                closeDT
            }
            if (adjustedClose != null && !now.isBefore(adjustedClose)) {
                MarketState.Closed
            } else MarketState.CloseSessionOnly
        } else {
            val today = now.toLocalDate()
            val openT = parseTime(game.openTime)
            val closeT = parseTime(game.closeTime)
            val openDT = openT?.let { LocalDateTime.of(today, it) }
            val closeDT = closeT?.let { LocalDateTime.of(today, it) }
            val adjustedClose = if (openDT != null && closeDT != null && !closeDT.isAfter(openDT)) {
                TimeFormatterCompat.plusOneDay(closeDT)
            } else {
                closeDT
            }
            when {
                adjustedClose != null && !now.isBefore(adjustedClose) -> MarketState.Closed
                openDT != null && !now.isBefore(openDT) -> MarketState.CloseSessionOnly
                else -> MarketState.Open
            }
        }
    }

    /**
     * Returns null for null, blank, or text that neither formatter accepts. Input is trimmed and
     * uppercased with Locale.ENGLISH before parsing, so " 10:00 am " is tried as "10:00 AM".
     */
    private fun parseTime(value: String?): LocalTime? {
        if (value == null) return null
        val clean = value.trim().uppercase(Locale.ENGLISH)
        if (clean.isEmpty()) return null
        return try {
            LocalTime.parse(clean, tf12)
        } catch (_: Exception) {
            try {
                LocalTime.parse(clean, tf24)
            } catch (_: Exception) {
                null
            }
        }
    }

}
