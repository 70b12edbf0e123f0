/*
 * Shows the user's bids for one chosen date, with a game filter and a game-type filter, and a list
 * that grows one page at a time. onCreate inflates the bid view into the base page's content
 * container and then calls fetchWinLoss. That call loads game names and bids off the main thread,
 * and back on the main thread it rebuilds both spinners and calls applyFilter. applyFilter alone
 * turns allTransactions into what the RecyclerView, the empty state and the pagination bar show.
 * Spinner changes, search, load more, a new date and pull-to-refresh all set or advance
 * currentPage and then end up in it.
 */
package com.gartadex.ui

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.BidItem
import com.gartadex.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WinningActivity : BasePageActivity() {

    /**
     * Set only by onPullToRefresh; it tells a finished load to stop the swipe indicator, so a load
     * started any other way leaves the indicator alone.
     */
    private var isRefreshing: Boolean = false
    // The running load; a new one cancels it, so an older reply never lands after a newer request.
    private var fetchJob: Job? = null
    /**
     * Taken from the intent extra, trimmed; a blank extra becomes null. When set, it is sent as
     * market_type with the bid request and narrows which market types loadGameNamesForFilter asks
     * about.
     */
    private var marketTypeFilter: String? = null

    override val drawerMenuId = R.id.nav_winning

    override val bottomMenuId = R.id.bottom_winning

    override fun pageTitleRes() = R.string.history_toolbar_title

    companion object {
        /**
         * Each spinner shows these as its first entry, and choosing one means no filter on that
         * field. They are compared by exact string, so they must not also appear as real labels.
         */
        private const val PLACEHOLDER_GAME = "Select Game"
        private const val PLACEHOLDER_SESSION = "Select Game Type"
        const val EXTRA_MARKET_TYPE = "extra_market_type"
    }

    // UI Components
    private lateinit var spinnerGame: Spinner
    private lateinit var spinnerType: Spinner
    private lateinit var tvBidHistoryDate: TextView
    private lateinit var btnBidSearch: Button
    private lateinit var emptyBidsContainer: View
    private lateinit var rvBidHistory: RecyclerView
    private lateinit var btnLoadMore: Button
    private lateinit var tvPageInfo: TextView
    private lateinit var paginationLayout: LinearLayout

    // Data
    private lateinit var bidAdapter: BidHistoryAdapter
    private lateinit var prefManager: PrefManager
    private var allTransactions: List<BidView> = emptyList()
    /**
     * Pages add up rather than replace each other: currentPage 3 shows the first 60 filtered rows,
     * not rows 41 to 60.
     */
    private val PAGE_SIZE = 20
    private var currentPage = 1
    /**
     * The filtered, newest-first rows from the last applyFilter; the adapter is given a prefix of
     * this list.
     */
    private var filteredData: List<BidView> = emptyList()

    // Game names from getGames; offered in the game filter alongside the names found in the bids.
    private var gameNamesFromApi: List<String> = emptyList()
    /**
     * Holds the selected date, starting at the current day; fetchWinLoss formats it for the
     * request and updateDateLabel for display.
     */
    @SuppressLint("ConstantLocale")
    private val calendar: Calendar = Calendar.getInstance()
    @SuppressLint("ConstantLocale")
    private val apiDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Uses English month names whatever the device locale is, while the request date uses plain
     * year-month-day digits.
     */
    private val displayDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        prefManager = PrefManager(this)
        marketTypeFilter = intent.getStringExtra(EXTRA_MARKET_TYPE)?.trim()?.takeIf { it.isNotEmpty() }

        // The views and the adapter must exist before any load finishes, because the completion
        // code reads the spinners and updates bidAdapter.
        setupBidUI()
        fetchWinLoss()
    }

    /** Loads the bids of the selected date for this user, together with the game names for the filter. */
    private fun fetchWinLoss() {
        // Without a stored phone number, nothing is requested and only a pull's indicator is cleared.
        val mobile = prefManager.getMobile() ?: run {
            swipeRefresh.isRefreshing = false
            isRefreshing = false
            return
        }
        // Formatted before the launch, so a date picked later does not change what this request
        // asks for.
        val dateParam = apiDateFormat.format(calendar.time)

        fetchJob?.cancel()
        fetchJob = lifecycleScope.launch(Dispatchers.IO) {
            // Game names are fetched first and one after another, before the bids. A failure there
            // only gives fewer names and never stops the bid request.
            val gameNames = loadGameNamesForFilter()
            try {
                val body = mutableMapOf("mobile" to mobile, "date" to dateParam)
                marketTypeFilter?.let { body["market_type"] = it }
                val response = RetrofitClient.apiService.getBidHistory(body)
                // Every state change and view update after the request happens on the main thread.
                withContext(Dispatchers.Main) {
                    gameNamesFromApi = gameNames
                    if (response.isSuccessful) {
                        val result = response.body()
                        // When the reply is not a success, allTransactions keeps its earlier rows:
                        // a refresh keeps the old list, while a date change has already cleared
                        // it.
                        if (result != null && result.success) {
                            allTransactions = result.data?.bids?.map { it.toView() } ?: emptyList()
                        } else {
                            showToast(result?.message ?: "Could not fetch bid history")
                        }
                    } else {
                        showToast("Bid history failed: ${response.code()}")
                    }
                    // The spinners are rebuilt before filtering, so applyFilter reads the restored
                    // selections together with the new label lists.
                    populateSpinnersFromData()
                    applyFilter()
                    if (isRefreshing) {
                        swipeRefresh.isRefreshing = false
                        isRefreshing = false
                    }
                }
            } catch (_: Exception) {
                // When this job has been cancelled by a newer load, withContext throws at once, so
                // a replaced load neither touches the views nor shows this toast.
                withContext(Dispatchers.Main) {
                    gameNamesFromApi = gameNames
                    populateSpinnersFromData()
                    applyFilter()
                    showToast("Network error while fetching bid history")
                    if (isRefreshing) {
                        swipeRefresh.isRefreshing = false
                        isRefreshing = false
                    }
                }
            }
        }
    }

    // Collects the game names of every market type that fits the current filter; failed requests are skipped.
    private suspend fun loadGameNamesForFilter(): List<String> = withContext(Dispatchers.IO) {
        // The set drops exact repeats and keeps insertion order until the final case-insensitive
        // sort. Names that differ only in case both stay here and are merged later by
        // distinctSortedLabels.
        val names = linkedSetOf<String>()
        // The filter is compared in lowercase, so "StarLine" asks only for starline. Null or any
        // other value asks for all three types.
        val types = when (marketTypeFilter?.lowercase(Locale.getDefault())) {
            "starline" -> listOf("starline")
            "galidesawar" -> listOf("galidesawar")
            else -> listOf("Market", "starline", "galidesawar")
        }
        for (mt in types) {
            try {
                val gr = RetrofitClient.apiService.getGames(mapOf("market_type" to mt))
                if (gr.isSuccessful) {
                    gr.body()?.data?.games?.forEach { g ->
                        val t = g.gameName.trim()
                        if (t.isNotEmpty()) names.add(t)
                    }
                }
            } catch (_: Exception) {
            }
        }
        names.sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    /**
     * Lowercases, trims and removes all whitespace, so "Main  Day " and "mainday" give the same
     * key.
     */
    private fun normalizeGameKey(name: String): String =
        name.lowercase(Locale.getDefault()).trim().replace(Regex("\\s+"), "")

    /** True when both names match ignoring case and whitespace. */
    private fun isSameGame(filter: String, rowGame: String): Boolean {
        val a = normalizeGameKey(filter)
        val b = normalizeGameKey(rowGame)
        // When either key is empty, matching falls back to a trimmed, case-insensitive comparison.
        if (a.isNotEmpty() && b.isNotEmpty() && a == b) return true
        return filter.trim().equals(rowGame.trim(), ignoreCase = true)
    }

    /**
     * A placeholder selection matches every row; any other selection must equal the row value
     * after trimming, ignoring case.
     */
    private fun matchesSpinnerFilter(selectedValue: String, defaultValue: String, itemValue: String): Boolean {
        if (selectedValue == defaultValue) return true
        return selectedValue.trim().equals(itemValue.trim(), ignoreCase = true)
    }

    fun applyFilter() {
        // A spinner with no selection counts as the placeholder, so it filters nothing.
        val selectedGame = spinnerGame.selectedItem?.toString() ?: PLACEHOLDER_GAME
        val selectedType = spinnerType.selectedItem?.toString() ?: PLACEHOLDER_SESSION

        // The type spinner is compared only with gameType here, not with session. Sorting by
        // descending timestamp puts rows with no timestamp (stored as 0) last.
        filteredData = allTransactions.filter { bid ->
            (selectedGame == PLACEHOLDER_GAME || isSameGame(selectedGame, bid.game)) &&
                (selectedType == PLACEHOLDER_SESSION || selectedType.trim().equals(bid.gameType.trim(), ignoreCase = true))
        }.sortedByDescending { it.timestamp }

        val total = filteredData.size
        // For 45 matching bids, page 1 gives endIndex 20 with 25 remaining, and page 3 gives 60,
        // capped to 45.
        val endIndex = (currentPage * PAGE_SIZE).coerceAtMost(total)
        // subList is a view into filteredData; the adapter copies it into its own list in update.
        val pageData = if (total == 0) emptyList() else filteredData.subList(0, endIndex)

        bidAdapter.update(pageData)

        if (total == 0) {
            EmptyStateHelper.show(emptyBidsContainer)
        } else {
            EmptyStateHelper.hide(emptyBidsContainer)
        }
        // INVISIBLE keeps the list's space in the layout while the empty state is shown.
        rvBidHistory.visibility = if (total == 0) View.INVISIBLE else View.VISIBLE

        // Rows are still hidden, so the bar shows the Load More button with the remaining count.
        if (total > endIndex) {
            paginationLayout.visibility = View.VISIBLE
            val remaining = total - endIndex
            btnLoadMore.text = "Load More ($remaining remaining)"
            btnLoadMore.visibility = View.VISIBLE
            tvPageInfo.text = "Showing $endIndex of $total bids"
        } else if (total > PAGE_SIZE) {
            paginationLayout.visibility = View.VISIBLE
            btnLoadMore.visibility = View.GONE
            tvPageInfo.text = "Showing all $total bids"
        } else {
            // One page or less (for example 15 bids), so no pagination bar is needed.
            paginationLayout.visibility = View.GONE
        }
    }

    /**
     * Orders every row rather than dropping any: rows that match the chosen game and/or type come
     * first, then rows are ordered alphabetically by game, session and type, and newest first
     * last.
     */
    private fun sortBidsForDisplay(selectedGame: String, selectedType: String): List<BidView> {
        return when {
            selectedGame == PLACEHOLDER_GAME && selectedType == PLACEHOLDER_SESSION ->
                allTransactions.sortedByDescending { it.timestamp }

            // With only a game chosen, matching games rank 0 and the rest rank 1; ties are broken
            // by game, session, type and then newest timestamp.
            selectedGame != PLACEHOLDER_GAME && selectedType == PLACEHOLDER_SESSION -> {
                allTransactions.sortedWith(
                    compareBy<BidView> { if (isSameGame(selectedGame, it.game)) 0 else 1 }
                        .thenBy { it.game.lowercase(Locale.getDefault()) }
                        .thenBy { it.session.lowercase(Locale.getDefault()) }
                        .thenBy { it.gameType.lowercase(Locale.getDefault()) }
                        .thenByDescending { it.timestamp },
                )
            }

            // With only a type chosen, a row matches on either session or gameType through
            // matchesSessionSelection.
            selectedGame == PLACEHOLDER_GAME && selectedType != PLACEHOLDER_SESSION -> {
                allTransactions.sortedWith(
                    compareBy<BidView> { if (matchesSessionSelection(selectedType, it)) 0 else 1 }
                        .thenBy { it.session.lowercase(Locale.getDefault()) }
                        .thenBy { it.gameType.lowercase(Locale.getDefault()) }
                        .thenBy { it.game.lowercase(Locale.getDefault()) }
                        .thenByDescending { it.timestamp },
                )
            }

            else -> {
                // With both chosen, the game match outranks the type match, so a row of the right
                // game but wrong type comes before a row of the right type but wrong game.
                allTransactions.sortedWith(
                    compareBy<BidView> { if (isSameGame(selectedGame, it.game)) 0 else 1 }
                        .thenBy { if (matchesSessionSelection(selectedType, it)) 0 else 1 }
                        .thenBy { it.game.lowercase(Locale.getDefault()) }
                        .thenBy { it.session.lowercase(Locale.getDefault()) }
                        .thenBy { it.gameType.lowercase(Locale.getDefault()) }
                        .thenByDescending { it.timestamp },
                )
            }
        }
    }

    /**
     * Trims, drops blanks, keeps the first spelling of each case-insensitive label and sorts. For
     * example [" Jodi", "jodi", ""] becomes ["Jodi"].
     */
    private fun distinctSortedLabels(raw: List<String>): List<String> {
        return raw
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.getDefault()) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    /**
     * Falls back to index 0, which is the placeholder, when there was no previous selection or its
     * text is no longer in the list.
     */
    private fun indexInSpinnerList(list: List<String>, previous: String?): Int {
        if (previous == null) return 0
        val idx = list.indexOfFirst { it.equals(previous.trim(), ignoreCase = true) }
        return if (idx >= 0) idx else 0
    }

    private fun populateSpinnersFromData() {
        // While this flag is set, the shared listener ignores selection callbacks, so a rebuild
        // delivered now does not reset currentPage or filter early. The finally block clears it
        // even if a step throws.
        suppressSpinnerCallback = true
        try {
            // The previous selections are read before the adapters are replaced, so they can be
            // restored by matching their text in the new lists.
            val gameSelectPrev = spinnerGame.selectedItem?.toString()
            val typeSelectPrev = spinnerType.selectedItem?.toString()

            val gameLabels = mutableListOf(PLACEHOLDER_GAME).apply {
                // Names from the loaded bids and from getGames are merged, so the game filter
                // lists games that have no bids on this date too.
                addAll(distinctSortedLabels(allTransactions.map { it.game } + gameNamesFromApi))
            }

            // A fixed list of game types, merged with the types found in the bids, so these
            // choices appear even when no bid has them.
            val apiGameTypeOptions = listOf(
                "Single Digit",
                "Single Digit Bulk",
                "Jodi",
                "Jodi Bulk",
                "Single Pana",
                "Single Pana Bulk",
                "Double Pana",
                "Double Pana Bulk",
                "Triple Panna",
                "SP DP TP",
                "SP Motor",
                "DP Motor",
                "Half Sangam",
                "Full Sangam"
            )
            val typeLabels = mutableListOf(PLACEHOLDER_SESSION).apply {
                addAll(distinctSortedLabels(apiGameTypeOptions + allTransactions.map { it.gameType }))
            }

            spinnerGame.adapter = bidFilterAdapter(gameLabels)
            spinnerGame.setSelection(indexInSpinnerList(gameLabels, gameSelectPrev).coerceAtMost(gameLabels.lastIndex))

            spinnerType.adapter = bidFilterAdapter(typeLabels)
            spinnerType.setSelection(indexInSpinnerList(typeLabels, typeSelectPrev).coerceAtMost(typeLabels.lastIndex))
        } finally {
            suppressSpinnerCallback = false
        }
    }

    private var suppressSpinnerCallback = false

    /**
     * A single listener serves both spinners; any real selection goes back to page 1 and filters
     * again.
     */
    private fun attachSpinnerListeners() {
        val l = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressSpinnerCallback) return
                currentPage = 1
                applyFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerGame.onItemSelectedListener = l
        spinnerType.onItemSelectedListener = l
    }

    private fun bidFilterAdapter(items: List<String>): ArrayAdapter<String> {
        return ArrayAdapter(this, R.layout.spinner_bid_filter_item, items).apply {
            setDropDownViewResource(R.layout.spinner_bid_filter_dropdown)
        }
    }

    private fun setupBidUI() {
        // The base page's own list and empty state are hidden; this page shows its own inflated
        // bid view in the content container instead.
        rvTransactions.visibility = View.GONE
        hideEmptyState()

        val container = contentContainer ?: return
        val inflated = LayoutInflater.from(this).inflate(R.layout.view_bid_history, container, false)
        container.addView(inflated)

        spinnerGame = inflated.findViewById(R.id.spinnerBidGame)
        spinnerType = inflated.findViewById(R.id.spinnerBidType)
        tvBidHistoryDate = inflated.findViewById(R.id.tvBidHistoryDate)
        btnBidSearch = inflated.findViewById(R.id.btnBidHistorySearch)
        emptyBidsContainer = inflated.findViewById(R.id.emptyBidsContainer)
        EmptyStateHelper.configure(
            emptyBidsContainer,
            title = getString(R.string.empty_state_title_default),
            subtitle = getString(R.string.empty_state_subtitle_default),
            iconRes = R.drawable.ic_nav_my_bids
        )
        rvBidHistory = inflated.findViewById(R.id.rvBidHistory)
        btnLoadMore = inflated.findViewById(R.id.btnLoadMore)
        tvPageInfo = inflated.findViewById(R.id.tvPageInfo)
        paginationLayout = inflated.findViewById(R.id.paginationLayout)

        setupSpinnersPlaceholder()
        tvBidHistoryDate.setOnClickListener { showDatePicker() }
        updateDateLabel()
        // Search sends no request; it only runs the current spinner filters again on the loaded
        // bids, from page 1.
        btnBidSearch.setOnClickListener {
            currentPage = 1
            applyFilter()
        }
        btnLoadMore.setOnClickListener {
            // Adds one page, so applyFilter shows PAGE_SIZE more rows from the same filtered list.
            currentPage++
            applyFilter()
        }

        rvBidHistory.layoutManager = LinearLayoutManager(this)
        bidAdapter = BidHistoryAdapter()
        rvBidHistory.adapter = bidAdapter
        attachSpinnerListeners()
    }

    private fun setupSpinnersPlaceholder() {
        spinnerGame.adapter = bidFilterAdapter(listOf(PLACEHOLDER_GAME))
        spinnerType.adapter = bidFilterAdapter(listOf(PLACEHOLDER_SESSION))
    }

    /**
     * The picker opens on the date currently held in calendar.
     */
    private fun showDatePicker() {
        val dialog = DatePickerDialog(
            this,
            { _, year, month, day ->
                calendar.set(year, month, day)
                // Only a new date triggers a new request, and it starts from the first page. The
                // bids of the previous date are dropped, so a failed request shows none.
                allTransactions = emptyList()
                updateDateLabel()
                currentPage = 1
                fetchWinLoss()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        dialog.show()
    }

    private fun updateDateLabel() {
        tvBidHistoryDate.text = displayDateFormat.format(calendar.time)
    }

    /**
     * Restyles the shared toolbar for this page and rebuilds the wallet bar as a filled pill: the
     * balance text first, then the icon in a 32dp circle. The rebuild happens only when the bar,
     * the balance text and an ImageView as its first child are all found.
     */
    override fun configureToolbarForPage() {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val white = ContextCompat.getColor(this, R.color.white)
        (toolbar.parent as? View)?.setBackgroundColor(white)
        toolbar.setTitleTextColor(primary)
        findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE

        val walletBar = findViewById<LinearLayout>(R.id.walletBar)
        val tvBalance = findViewById<TextView>(R.id.tvWalletBalance)
        val ivWallet = walletBar?.getChildAt(0) as? ImageView
        if (walletBar != null && tvBalance != null && ivWallet != null) {
            // The children are removed before being added back, so the balance text ends up before
            // the icon with its own layout params.
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            val padH = dp(10)
            val padV = dp(5)
            walletBar.setPadding(padH, padV, padH, padV)
            tvBalance.setTextColor(white)
            val textLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(10)
            }
            walletBar.addView(tvBalance, textLp)
            ivWallet.setBackgroundResource(R.drawable.circle_white_filled)
            ivWallet.setImageResource(R.drawable.ic_wallet)
            ivWallet.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
            val iconPad = dp(7)
            ivWallet.setPadding(iconPad, iconPad, iconPad, iconPad)
            ivWallet.scaleType = ImageView.ScaleType.FIT_CENTER
            walletBar.addView(ivWallet, LinearLayout.LayoutParams(dp(32), dp(32)))
        }

        applyDrawerIconColor(primary)
    }

    /**
     * Adds a rupee sign in front of the trimmed balance.
     */
    override fun formatToolbarBalance(value: String): String = "₹${value.trim()}"

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(10) gives 20.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Marks the load as a pull so its completion stops the indicator, then reloads the same date
     * from page 1.
     */
    override fun onPullToRefresh() {
        isRefreshing = true
        currentPage = 1
        fetchWinLoss()
    }

    /**
     * A type selection matches when it equals either the session or the gameType, trimmed and
     * ignoring case.
     */
    private fun matchesSessionSelection(selectedType: String, bid: BidView): Boolean {
        val sel = selectedType.trim()
        return sel.equals(bid.session.trim(), ignoreCase = true) || sel.equals(bid.gameType.trim(), ignoreCase = true)
    }

    /**
     * Turns a server bid into a display row: it works out a won, lost or placed status with its
     * color and pill, builds a digits label and fills defaults for missing fields.
     */
    private fun BidItem.toView(): BidView {
        val rawWin = winningAmount ?: ""
        // Commas are removed before parsing, so "1,250.50" gives 1250.5; a missing or unparsable
        // value gives 0.0.
        val winValue = rawWin.replace(",", "").toDoubleOrNull() ?: 0.0
        val normalizedStatus = (status ?: "").lowercase()

        // A status containing "win" or any positive win amount counts as won, and won is checked
        // before lost, so a positive amount beats a status saying lost.
        val isWon = normalizedStatus.contains("win") || winValue > 0.0
        val isLost = normalizedStatus.contains("loss") || normalizedStatus.contains("lost") || normalizedStatus.contains("lose")

        val statusLabel = when {
            isWon -> "Won"
            isLost -> "Lost"
            else -> "Bid Placed"
        }
        val statusColor = when {
            isWon -> 0xFF16A34A.toInt()
            isLost -> 0xFFDC2626.toInt()
            else -> 0xFF6B7280.toInt()
        }
        val statusBg = when {
            isWon -> R.drawable.pill_green
            isLost -> R.drawable.pill_red
            else -> R.drawable.pill_grey
        }
        // The panna is the openPanna unless that is blank, else the closePanna. For open digit
        // "3", close digit "7" and open panna "123" the label is "Panna: 123 • Digits: 3 / 7";
        // with nothing present it is "Digits: -".
        val digitsText = buildString {
            val d = digits
            if (d != null) {
                val openD = d.openDigit ?: ""
                val closeD = d.closeDigit ?: ""
                val pattern = (d.openPanna?.takeIf { it.isNotBlank() } ?: d.closePanna) ?: ""
                if (pattern.isNotBlank()) {
                    append("Panna: ").append(pattern)
                }
                if (openD.isNotBlank() || closeD.isNotBlank()) {
                    if (isNotEmpty()) append(" • ")
                    append("Digits: ")
                    if (openD.isNotBlank()) append(openD)
                    if (closeD.isNotBlank()) {
                        if (openD.isNotBlank()) append(" / ")
                        append(closeD)
                    }
                }
            }
        }.ifBlank { "Digits: -" }
        // Missing fields get fixed defaults; a missing timestamp becomes 0, which sorts last in
        // the newest-first order.
        return BidView(
            game = game ?: "Unknown Game",
            gameType = normalizeGameTypeLabel(gameType),
            session = session ?: "",
            digitsLabel = digitsText,
            amount = amount ?: "0",
            winAmount = winValue,
            statusLabel = statusLabel,
            statusColor = statusColor,
            statusBg = statusBg,
            date = date ?: "",
            time = time ?: "",
            timestamp = timestamp ?: 0L
        )
    }

    /**
     * Maps the numeric codes "1" to "7" to type names and returns any other non-blank value
     * trimmed as received. For example "2" gives "Jodi" and a blank value gives "Unknown Type".
     */
    private fun normalizeGameTypeLabel(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return "Unknown Type"
        return when (value.lowercase(Locale.getDefault())) {
            "1" -> "Single Digit"
            "2" -> "Jodi"
            "3" -> "Single Pana"
            "4" -> "Double Pana"
            "5" -> "Triple Panna"
            "6" -> "Half Sangam"
            "7" -> "Full Sangam"
            else -> value
        }
    }

    /**
     * A display-ready bid row; timestamp is used only for sorting, while date and time are shown
     * as text.
     */
    data class BidView(
        val game: String,
        val gameType: String,
        val session: String,
        val digitsLabel: String,
        val amount: String,
        val winAmount: Double,
        val statusLabel: String,
        val statusColor: Int,
        val statusBg: Int,
        val date: String,
        val time: String,
        val timestamp: Long
    )

    /**
     * Keeps its own copy of the rows; update replaces the whole list and redraws every item.
     */
    inner class BidHistoryAdapter : RecyclerView.Adapter<BidHistoryAdapter.BidViewHolder>() {
        private val items = mutableListOf<BidView>()

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvGame: TextView = itemView.findViewById(R.id.tvGame)
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvStatus: TextView = itemView.findViewById(R.id.tvStatusPill)
            private val tvBidAmount: TextView = itemView.findViewById(R.id.tvBidAmount)
            private val tvWinAmount: TextView = itemView.findViewById(R.id.tvWinAmount)
            private val tvDigits: TextView = itemView.findViewById(R.id.tvDigits)
            private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            private val tvType: TextView = itemView.findViewById(R.id.tvType)

            // The amount colors follow the status label text, and the win amount uses the won
            // color whenever it is positive, whatever the status is.
            fun bind(bid: BidView) {
                tvGame.text = bid.game
                tvSession.text = bid.session
                tvType.text = bid.gameType
                tvDigits.text = bid.digitsLabel
                tvDate.text = "${bid.date} ${bid.time}"
                tvBidAmount.text = "Stake: ₹${bid.amount}"
                // Always shows two decimals, formatted with the device's default locale.
                tvWinAmount.text = "Win: ₹${"%.2f".format(bid.winAmount)}"
                tvStatus.text = bid.statusLabel
                tvStatus.setBackgroundResource(bid.statusBg)
                tvStatus.setTextColor(bid.statusColor)
                // Depends on the exact "Won" and "Lost" labels that toView produces; any other
                // label takes the third color.
                val isWon = bid.statusLabel.lowercase() == "won"
                val isLost = bid.statusLabel.lowercase() == "lost"
                val amountColor = when {
                    isWon -> 0xFF16A34A.toInt()
                    isLost -> 0xFFDC2626.toInt()
                    else -> 0xFF6B7280.toInt()
                }
                val winColor = if (bid.winAmount > 0.0) 0xFF16A34A.toInt() else amountColor
                tvBidAmount.setTextColor(amountColor)
                tvWinAmount.setTextColor(winColor)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bid_history, parent, false)
            return BidViewHolder(view)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        fun update(data: List<BidView>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }
}
