/*
 * Shows the Gali Disawar games with their rate labels and today's and yesterday's results, and
 * opens a play screen for a chosen game. onCreate wires the views and installs a shimmer
 * placeholder adapter, then loadAll works on an IO coroutine in order: rate labels, games sorted
 * by open time, then results. Those results land in two synchronized maps, keyed by
 * normalizeGameName. The adapter holds those same map instances, so rows read whatever the
 * activity has loaded without copying. The main thread then sets the rate texts and swaps the
 * adapter to real rows, and a finally block clears the refresh spinner even when loading throws.
 */
package com.gartadex.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gartadex.R
import com.gartadex.network.Game
import com.gartadex.network.GameRateItem
import com.gartadex.network.ResultItem
import com.gartadex.network.RetrofitClient
import android.animation.ObjectAnimator
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gali Disawar game list with rates and today/yesterday results.
 */
class MainGaliDisawarActivity : BaseLocaleActivity() {

    /**
     * Pulling to refresh reruns loadAll, which reuses the adapter already on rv rather than
     * showing shimmer again.
     */
    lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var scrollRoot: NestedScrollView
    lateinit var rv: RecyclerView
    lateinit var tvEmpty: TextView
    lateinit var tvRateSingleDigit: TextView
    lateinit var tvRateJodi: TextView
    lateinit var tvRateJodiBulk: TextView
    /**
     * Kept alongside rv.adapter; loadAll reaches the adapter through rv.adapter, not through this
     * field.
     */
    private var adapter: GaliSlotsAdapter? = null
    // Synchronized: loads fill them on IO threads while rows are bound from them on the main thread.
    private val resultsTodayByName = Collections.synchronizedMap(mutableMapOf<String, ResultItem>())
    private val resultsYesterdayByName = Collections.synchronizedMap(mutableMapOf<String, ResultItem>())
    /**
     * Result dates are taken in India time, so "today" does not shift with the device's time zone.
     */
    private val indiaZone = ZoneId.of("Asia/Kolkata")
    private val isoDate = DateTimeFormatter.ISO_LOCAL_DATE



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_gali_disawar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvRateSingleDigit = findViewById(R.id.tvRateSingleDigit)
        tvRateJodi = findViewById(R.id.tvRateJodi)
        tvRateJodiBulk = findViewById(R.id.tvRateJodiBulk)

        // Opens WinningActivity scoped to the galidesawar market type; the button below starts the
        // same screen with the same extra.
        findViewById<View>(R.id.btnGaliResultHistory).setOnClickListener {
            val i = Intent(this, WinningActivity::class.java)
            i.putExtra(WinningActivity.EXTRA_MARKET_TYPE, "galidesawar")
            startActivity(i)
        }
        findViewById<View>(R.id.btnGaliBidHistory).setOnClickListener {
            val i = Intent(this, WinningActivity::class.java)
            i.putExtra(WinningActivity.EXTRA_MARKET_TYPE, "galidesawar")
            startActivity(i)
        }

        swipeRefresh = findViewById(R.id.swipeRefreshGali)
        scrollRoot = findViewById(R.id.galiScroll)
        rv = findViewById(R.id.rvGaliGames)
        tvEmpty = findViewById(R.id.tvGaliEmpty)

        rv.layoutManager = LinearLayoutManager(this)

        swipeRefresh.setOnRefreshListener {
            loadAll()
        }
        // Pull-to-refresh only starts once the scroll root can't scroll up any further
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            scrollRoot.canScrollVertically(-1)
        }

        // The placeholder adapter must be on rv before loading, because loadAll casts rv.adapter
        // to GaliSlotsAdapter; if the cast gives null, no games are shown.
        showGaliSkeleton()
        loadAll()
    }

    /**
     * Passes the live result maps, not copies, so later fills by fetchGaliDisawarResults are
     * visible when rows bind.
     */
    private fun showGaliSkeleton() {
        tvEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        val ad =
            GaliSlotsAdapter(
                emptyList(),
                resultsToday = resultsTodayByName,
                resultsYesterday = resultsYesterdayByName,
                onPlay = { game, closeOnly -> openGamePlay(game, closeOnly) },
                showShimmer = true
            )
        adapter = ad
        rv.adapter = ad
    }

    /** Ascending by open time (parse failures last). */
    private fun sortGamesByOpenTime(games: List<Game>): List<Game> {
        // A new SimpleDateFormat per call, since the class is not thread-safe and this runs on an
        // IO thread. A time such as "12:15 AM" parses as 00:15 and sorts before "10:00 AM". Text
        // without an AM/PM marker throws and gets Long.MAX_VALUE; sortedBy is stable, so such
        // games keep their input order at the end.
        val timeFmt = SimpleDateFormat("hh:mm a", Locale.US)
        return games.sortedBy { g ->
            try {
                timeFmt.parse(g.openTime.trim())?.time ?: Long.MAX_VALUE
            } catch (_: Exception) {
                Long.MAX_VALUE
            }
        }
    }

    private fun loadAll() {
        // Runs in lifecycleScope, so it is cancelled with the activity; the three fetches run one
        // after another, not in parallel.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rateLabels = fetchGaliRateLabels()
                val games = sortGamesByOpenTime(fetchGaliDisawarGames())
                // Fills the shared maps in place and returns nothing; it swallows its own errors,
                // so a results failure still lets the games show.
                fetchGaliDisawarResults()
                withContext(Dispatchers.Main) {
                    tvRateSingleDigit.text = rateLabels["single_digit"]
                    tvRateJodi.text = rateLabels["jodi"]
                    tvRateJodiBulk.text = rateLabels["jodi_bulk"]
                    (rv.adapter as? GaliSlotsAdapter)?.setRealData(games)
                    if (games.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        rv.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rv.visibility = View.VISIBLE
                    }
                }
            } finally {
                // Runs whether or not the block above completes, so the spinner stops after a
                // failed load too.
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Up to three tries on the market-type endpoint, then up to three on the segment-3 endpoint.
     * The first successful non-null list is returned, even an empty one. An empty list results
     * only when all six tries fail, which costs at most four 800 ms pauses.
     */
    private suspend fun fetchGaliDisawarGames(): List<Game> {
        val attempts = 3
        // Primary: Gali-only list
        for (attempt in 0 until attempts) {
            try {
                val gameResp = RetrofitClient.apiService.getGames(mapOf("market_type" to "galidesawar"))
                if (gameResp.isSuccessful && gameResp.body()?.success == true) {
                    gameResp.body()?.data?.games?.let { return it }
                }
            } catch (_: Exception) {
                // tried again after a short pause
            }
            // No pause after the last attempt of a loop.
            if (attempt < attempts - 1) delay(800)
        }
        // Fallback: games by segment 3
        for (attempt in 0 until attempts) {
            try {
                val bySeg = RetrofitClient.apiService.getGameNameBySegment(3)
                if (bySeg.isSuccessful && bySeg.body()?.success == true) {
                    bySeg.body()?.data?.games?.let { return it }
                }
            } catch (_: Exception) {
                // tried again after a short pause
            }
            if (attempt < attempts - 1) delay(800)
        }
        return emptyList()
    }

    /**
     * Loads today's and yesterday's results (India time) into the name-keyed maps,
     * retrying after a pause when a request fails.
     */
    private suspend fun fetchGaliDisawarResults(retry: Int = 0) {
        // Both maps are cleared at the start of each attempt, so a retry starts from empty rather
        // than adding to a partly filled map. Rows bound meanwhile show pending. A non-success
        // response is simply skipped; only a thrown exception leads to a retry.
        try {
            val today = LocalDate.now(indiaZone)
            val todayStr = today.format(isoDate)
            val yesterdayStr = today.minusDays(1).format(isoDate)
            // Each date is requested with ISO yyyy-MM-dd and at most 200 rows.
            val todayParams = mapOf("limit" to "200", "date" to todayStr)
            val yesterdayParams = mapOf("limit" to "200", "date" to yesterdayStr)

            resultsTodayByName.clear()
            resultsYesterdayByName.clear()

            val todayResp = RetrofitClient.apiService.getResults(todayParams)
            if (todayResp.isSuccessful && todayResp.body()?.success == true) {
                mergeGaliResultsWithFirstWins(
                    todayResp.body()?.data?.results,
                    resultsTodayByName
                )
            }

            val yResp = RetrofitClient.apiService.getResults(yesterdayParams)
            if (yResp.isSuccessful && yResp.body()?.success == true) {
                mergeGaliResultsWithFirstWins(
                    yResp.body()?.data?.results,
                    resultsYesterdayByName
                )
            }
        } catch (e: Exception) {
            // Retries run with retry values 1, 2 and 3, so at most four attempts with 1200 ms
            // between them. After the fourth failure the error is dropped and the maps keep
            // whatever was filled.
            if (retry < 3) {
                delay(1200)
                fetchGaliDisawarResults(retry + 1)
            }
        }
    }

    /**
     * First API row per [normalizeGameName] wins.
     */
    private fun mergeGaliResultsWithFirstWins(
        list: List<ResultItem>?,
        into: MutableMap<String, ResultItem>
    ) {
        // A null list counts as empty. Rows whose name normalizes to an empty key are skipped. If
        // two rows normalize to the same key, the earlier one in the response is kept.
        for (res in list.orEmpty()) {
            val key = normalizeGameName(res.gameName)
            if (key.isNotEmpty() && !into.containsKey(key)) {
                into[key] = res
            }
        }
    }

    /**
     * Always returns the three keys read by loadAll. Any failure, non-success response or missing
     * rate list yields the defaults.
     */
    private suspend fun fetchGaliRateLabels(): Map<String, String> {
        val defaults = mapOf(
            "single_digit" to "10-100",
            "jodi" to "10-900",
            "jodi_bulk" to "10-900"
        )

        // Tries each name part in turn, returning the first rate whose lowercased name contains
        // it, so earlier parts take priority.
        fun find(rates: List<GameRateItem>, vararg nameParts: String): GameRateItem? {
            return nameParts.firstNotNullOfOrNull { part ->
                rates.firstOrNull { it.name.lowercase(Locale.getDefault()).contains(part) }
            }
        }

        // Gives "bet-win" with commas stripped from win, e.g. bet "10" and win "9,000" become
        // "10-9000"; an empty string means "not found" to the callers.
        fun fmt(item: GameRateItem?): String =
            if (item == null) ""
            else "${item.bet}-${item.win.replace(",", "")}"

        return try {
            val resp = RetrofitClient.apiService.getGameRates(emptyMap())
            if (!resp.isSuccessful || resp.body()?.success != true) return defaults
            val rates = resp.body()?.data?.rates ?: return defaults
            val singleRate =
                fmt(find(rates, "single digit", "singledigit"))
                    .ifEmpty { defaults["single_digit"]!! }
            // Jodi lookup order: an exact "jodi digit" match, then any name with "jodi" but not
            // "bulk", then the default.
            var jodiRate =
                fmt(find(rates, "jodi digit", "jodidigit"))
            if (jodiRate.isEmpty()) {
                jodiRate =
                    fmt(
                        rates.firstOrNull {
                            val n = it.name.lowercase(Locale.getDefault())
                            n.contains("jodi") && !n.contains("bulk")
                        }
                    )
            }
            if (jodiRate.isEmpty()) jodiRate = defaults["jodi"]!!
            var bulkRate =
                fmt(find(rates, "jodi bulk", "jodibulk"))
            // Bulk falls back to the resolved jodi rate, which may be a server value rather than
            // the bulk default.
            if (bulkRate.isEmpty()) bulkRate = jodiRate
            mapOf(
                "single_digit" to singleRate,
                "jodi" to jodiRate,
                "jodi_bulk" to bulkRate
            )
        } catch (_: Exception) {
            defaults
        }
    }

    /**
     * Passes the game's times and a Gali Disawar flag to GamePlayActivity; the adapter shown here
     * always calls this with closeSessionOnly false.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean) {
        val intent = Intent(this, GamePlayActivity::class.java)
        intent.putExtra("game_id", game.id)
        intent.putExtra("game_name", game.gameName)
        intent.putExtra("open_time", game.openTime)
        intent.putExtra("close_time", game.closeTime)
        intent.putExtra("close_session_only", closeSessionOnly)
        intent.putExtra("is_gali_disawar", true)
        startActivity(intent)
    }

    /**
     * Gali Disawar slots; today/yesterday show digit strings.
     */
    class GaliSlotsAdapter(
        private var games: List<Game>,
        private val resultsToday: Map<String, ResultItem>,
        private val resultsYesterday: Map<String, ResultItem>,
        private val onPlay: (Game, Boolean) -> Unit,
        private var showShimmer: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Only two row types exist: placeholders while showShimmer is set, and game rows
         * otherwise.
         */
        private val typeGame = 1
        private val typeShimmer = 0
        private val shimmerCount = 6
        private val shimmerAnimators = mutableListOf<ObjectAnimator>()

        /**
         * Every position has the same type, so the whole list switches between placeholders and
         * games at once.
         */
        override fun getItemViewType(position: Int): Int =
            if (showShimmer) typeShimmer else typeGame

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == typeShimmer) {
                ShimmerVH(
                    inflater.inflate(R.layout.item_hub_slot_shimmer, parent, false)
                )
            } else {
                GameVH(inflater.inflate(R.layout.item_gali_disawar_slot, parent, false))
            }
        }

        /**
         * Six placeholder rows are shown while loading, whatever the game count turns out to be.
         */
        override fun getItemCount(): Int =
            if (showShimmer) shimmerCount else games.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ShimmerVH -> holder.startShimmer(position)
                is GameVH -> holder.bind(games[position])
            }
        }

        /**
         * Stops a recycled placeholder's infinite animator so it does not keep running on a reused
         * view.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is ShimmerVH) holder.cancelShimmer()
            super.onViewRecycled(holder)
        }

        /**
         * Cancels every started animator before switching. notifyDataSetChanged is needed because
         * every row's view type changes at once.
         */
        fun setRealData(newGames: List<Game>) {
            stopShimmerAnimations()
            showShimmer = false
            games = newGames
            notifyDataSetChanged()
        }

        private fun stopShimmerAnimations() {
            shimmerAnimators.forEach { it.cancel() }
            shimmerAnimators.clear()
        }

        inner class ShimmerVH(val view: View) : RecyclerView.ViewHolder(view) {
            private val root: View = view.findViewById(R.id.hubSlotShimmerRoot)
            private var running: ObjectAnimator? = null

            /**
             * Cancels any earlier animator first, so rebinding the same holder does not stack
             * animations. Alpha pulses 1 to 0.38 to 1 every 1200 ms, and each row starts 100 ms
             * after the one above, e.g. position 3 waits 300 ms.
             */
            fun startShimmer(position: Int) {
                cancelShimmer()
                val anim = ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0.38f, 1f).apply {
                    duration = 1200L
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    startDelay = position * 100L
                }
                anim.start()
                running = anim
                shimmerAnimators.add(anim)
            }

            fun cancelShimmer() {
                running?.cancel()
                running = null
                // Restores full opacity so a row cancelled mid-pulse is not left dimmed.
                root.alpha = 1f
            }
        }

        inner class GameVH(view: View) : RecyclerView.ViewHolder(view) {
            val ctx: Context = view.context
            /**
             * A getter, so the pending text is read from resources on each use.
             */
            val pending: String get() = ctx.getString(R.string.gali_result_pending)
            val tvGameName: TextView = view.findViewById(R.id.tvGameName)
            val tvGaliOpenTime: TextView = view.findViewById(R.id.tvGaliOpenTime)
            val tvStatus: TextView = view.findViewById(R.id.tvSlotStatus)
            val tvResultToday: TextView = view.findViewById(R.id.tvSlotResultToday)
            val tvResultYesterday: TextView = view.findViewById(R.id.tvSlotResultYesterday)
            val btnPlay: View = view.findViewById(R.id.btnPlayGame)

            /**
             * Joins the open and close digits; otherwise falls back to a 2-character close (or open) code.
             */
            private fun galiJodiString(open: String?, close: String?): String? =
                when {
                    // For example, open "4" and close "7" give "47"; only close "25" gives "25";
                    // only open "3" gives null, which shows as pending.
                    !open.isNullOrBlank() && !close.isNullOrBlank() ->
                        "$open$close"
                    !close.isNullOrBlank() && close.length == 2 -> close
                    !open.isNullOrBlank() && open.length == 2 -> open
                    else -> null
                }

            fun bind(game: Game) {
                // Uses the same normalization as mergeGaliResultsWithFirstWins, so the lookups
                // match the map keys.
                val nameKey = normalizeGameName(game.gameName)
                tvGameName.text = game.gameName
                tvGaliOpenTime.text =
                    ctx.getString(R.string.gali_opens_at, game.openTime.trim())

                val cardResult = game.result
                val resultToday = resultsToday[nameKey]
                val resultYesterday = resultsYesterday[nameKey]
                // Blank values and "-" count as missing.
                val usable = { s: String? -> !s.isNullOrBlank() && s != "-" }

                // Each digit is chosen separately, preferring the game's own result over the map,
                // so open and close may come from different sources.
                val openToday = cardResult?.openDigit?.takeIf(usable)
                    ?: resultToday?.openDigit?.takeIf(usable)
                val closeToday = cardResult?.closeDigit?.takeIf(usable)
                    ?: resultToday?.closeDigit?.takeIf(usable)
                // Yesterday's digits come only from the results map.
                val openY = resultYesterday?.openDigit?.takeIf(usable)
                val closeY = resultYesterday?.closeDigit?.takeIf(usable)

                val jodiToday = galiJodiString(openToday, closeToday)
                val jodiYesterday = galiJodiString(openY, closeY)

                // The game counts as having a result only when today's string could be built.
                // A declared result closes the game for the day.
                val state = game.determineMarketState(
                    isClosedToday = !jodiToday.isNullOrBlank()
                )

                // Only MarketState.Closed shows the red closed label; every other state shows the
                // green open label.
                when (state) {
                    MarketState.Closed -> {
                        tvStatus.text = ctx.getString(R.string.gali_status_closed)
                        tvStatus.setTextColor(Color.parseColor("#B91C1C"))
                    }
                    else -> {
                        tvStatus.text = ctx.getString(R.string.gali_status_open)
                        tvStatus.setTextColor(Color.parseColor("#16A34A"))
                    }
                }

                tvResultToday.text = jodiToday ?: pending
                tvResultYesterday.text = jodiYesterday ?: pending

                // A closed game gets a dimmed, disabled button; the listener checks the flag too.
                val closed = state == MarketState.Closed
                btnPlay.alpha = if (closed) 0.45f else 1f
                btnPlay.isEnabled = !closed
                btnPlay.setOnClickListener {
                    // Always opens play with closeSessionOnly false.
                    if (!closed) onPlay(game, false)
                }
            }
        }
    }
}
