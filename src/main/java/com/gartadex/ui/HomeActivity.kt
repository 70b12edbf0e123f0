/*
 * Runs the home screen. It wires the drawer, bottom bar and buttons, then fills the header, wallet
 * balance, notice ticker, notification badge and game list from network calls. fetchGamesFromApi,
 * fetchResults, fetchNotificationCount and fetchWallet each start their own IO coroutine and
 * switch to the main thread before touching views. On failure each one waits 1.5 s and calls
 * itself again with retryCount + 1, and it stops once retryCount reaches 3. Results are stored in
 * resultsByName under normalizeName keys, and GamesAdapter reads that map alongside each game's
 * own result when it binds a card. Leaving for another section through navigateTo finishes this
 * activity.
 */
package com.gartadex.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.background.PrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.gartadex.R
import com.gartadex.network.Game
import com.gartadex.network.ResultItem
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.regex.Pattern

/**
 * Several members are internal rather than private, and SwipeRefreshStopAction, outside this
 * class, reaches swipeRefresh through that.
 */
class HomeActivity : BaseLocaleActivity() {

    /**
     * Set in onCreate before any fetch runs. loadUserData, fetchWallet and fetchNotificationCount
     * read the stored name, mobile and ids through it.
     */
    private lateinit var prefManager: PrefManager
    private lateinit var drawerLayout: DrawerLayout
    /**
     * The drawer's content is a NestedScrollView. NavDrawerSetup binds and highlights its items,
     * and updateDrawerBalance looks up headerBalance inside it.
     */
    private lateinit var navigationView: NestedScrollView
    private lateinit var bottomNavigation: BottomNavigationView

    private lateinit var toolbar: Toolbar
    private lateinit var tvWelcome: TextView
    private lateinit var tvMobile: TextView
    /**
     * Receives formatRupee of the balance after each wallet response that carries data.
     */
    internal lateinit var tvWalletBalance: TextView
    private lateinit var tvAnnouncement: TextView
    /**
     * setupRefresh stops this spinner through fetchWallet's onDone, and SwipeRefreshStopAction
     * stops it from outside the class.
     */
    internal lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var btnMainStarline: View
    private lateinit var btnMainJackpot: View
    private lateinit var btnAddFunds: View
    private lateinit var btnHomeWhatsapp: View
    private lateinit var btnWithdraw: View
    private lateinit var walletUpiIcon: View
    private lateinit var notificationContainer: View
    private lateinit var tvNotificationBadge: TextView

    private lateinit var rvGames: RecyclerView

    /**
     * Created in setupGamesRecyclerView. loadGames and the games and results fetches all write
     * into it, so it must exist before they run.
     */
    internal lateinit var gamesAdapter: GamesAdapter

    /**
     * Holds the latest results under normalizeName of the game name. updateResults replaces the
     * whole content, and bind uses it only for fields the game's own result lacks.
     */
    internal val resultsByName = mutableMapOf<String, ResultItem>()
    /**
     * Sent as market_type with every games request.
     */
    private var currentMarketType = "Market"
    /**
     * Blank until contact info arrives. While it is blank, openWhatsAppSupport falls back to the
     * default_contact_phone string.
     */
    internal var whatsappNumber = ""
    internal var phoneNumber = ""
    internal var telegramLink = ""
    /**
     * Raw HTML of the notice. updateMarquee turns it into one line of plain text for the ticker.
     */
    internal var noticeBoardText = ""
    /**
     * shareApp refuses to share while this is blank.
     */
    internal var shareLink = ""

    /**
     * True only while the chat tab moves the selection back to home. It makes the listener ignore
     * the selection event that this move fires.
     */
    private var suppressBottomNavSelectionHandling = false

    /**
     * setContentView must come before initViews, and initViews before every other step, because
     * the later steps read the lateinit view fields. setupGamesRecyclerView must run before
     * loadGames, because loadGames writes into gamesAdapter straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResourceId())

        prefManager = PrefManager(this)

        initViews()
        setupToolbar()
        setupNavigationDrawer()
        setupBottomNavigation()
        NavDrawerSetup.applyHighlight(navigationView, R.id.nav_home)
        // Setting the selection fires the listener that setupBottomNavigation installed. Its
        // bottom_home branch does nothing, so the only effects are marking the tab and playing its
        // tap animation.
        bottomNavigation.selectedItemId = R.id.bottom_home

        loadUserData()
        fetchWallet()
        fetchContactInfo()
        fetchSettings()
        setupClickListeners()
        setupRefresh()
        subscribeToFcmTopic()
        setupGamesRecyclerView()
        setupQuickMarketButtons()
        loadGames()
        fetchNotificationCount()
    }

    /**
     * Runs on first start and on every return to this screen. It refreshes the drawer's static
     * items, the badge and the wallet. Because onResume follows onCreate, a fresh launch requests
     * the wallet and the notification count twice each.
     */
    override fun onResume() {
        super.onResume()
        NavDrawerSetup.bindStaticUi(navigationView)
        fetchNotificationCount()
        fetchWallet()
    }

    private fun getLayoutResourceId(): Int {
        return R.layout.activity_home
    }

    /**
     * Binds every view field once. All later setup steps rely on these fields being set.
     */
    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        toolbar = findViewById(R.id.toolbar)
        tvWelcome = findViewById(R.id.tvWelcome)
        tvMobile = findViewById(R.id.tvMobile)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        tvAnnouncement = findViewById(R.id.tvAnnouncement)
        swipeRefresh = findViewById(R.id.swipeRefreshHome)

        btnMainStarline = findViewById(R.id.btnMainStarline)
        btnMainJackpot = findViewById(R.id.btnMainJackpot)
        btnAddFunds = findViewById(R.id.btnAddFunds)
        btnHomeWhatsapp = findViewById(R.id.btnHomeWhatsapp)
        btnWithdraw = findViewById(R.id.btnWithdraw)
        walletUpiIcon = findViewById(R.id.walletUpiIcon)

        rvGames = findViewById(R.id.rvGames)
        notificationContainer = findViewById(R.id.notificationContainer)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)

        // A TextView marquee scrolls only while the view is selected, so the ticker is selected
        // before any text arrives.
        tvAnnouncement.isSelected = true
        // The ticker shows the notice board on one line; a tap opens the whole notice.
        tvAnnouncement.setOnClickListener { startActivity(Intent(this, NoticeBoardActivity::class.java)) }
        // The bell is always shown; updateNotificationBadge hides only the count badge inside it.
        notificationContainer.visibility = View.VISIBLE
        notificationContainer.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // bindStaticUi runs here and again in every onResume.
        NavDrawerSetup.bindStaticUi(navigationView)

    }

    /**
     * Makes the toolbar the action bar and attaches a drawer toggle. The toggle shows the
     * hamburger icon and animates it as the drawer slides.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // app_name is passed for both the open and the close accessibility descriptions.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.app_name,
            R.string.app_name
        )
        drawerLayout.addDrawerListener(toggle)
        // syncState matches the icon to the drawer's current open or closed state.
        toggle.syncState()

        // White menu icon
        val drawerArrow = toggle.drawerArrowDrawable
        val paint = drawerArrow.paint
        // The color is changed only when it differs, and invalidateSelf redraws the icon in the
        // new color.
        if (paint.color != Color.WHITE) {
            paint.color = Color.WHITE
            drawerArrow.invalidateSelf()
        }
    }

    /**
     * Maps drawer items to screens or actions. Most go through navigateTo, which finishes this
     * activity. YouTube, charts, share and logout are handled by their own helpers instead.
     */
    private fun setupNavigationDrawer() {
        NavDrawerSetup.wireClicks(navigationView, drawerLayout) { itemId ->
            when (itemId) {
                R.id.nav_home -> { /* already home */ }
                R.id.nav_wallet -> navigateTo(WalletActivity::class.java)
                R.id.nav_winning -> navigateTo(WinningActivity::class.java)
                R.id.nav_game_rate -> navigateTo(GameRatesActivity::class.java)
                R.id.nav_youtube -> openYoutubeTutorial()
                R.id.nav_bank -> navigateTo(BankDetailsActivity::class.java)
                R.id.nav_settings -> navigateTo(ProfileActivity::class.java)
                R.id.nav_charts -> openChartsFromDrawer()
                R.id.nav_language -> navigateTo(LanguageSelectActivity::class.java)
                R.id.nav_change_password -> navigateTo(ChangePasswordActivity::class.java)
                R.id.nav_share -> shareApp()
                // Clears stored login data and restarts at the login screen; see performLogout.
                R.id.nav_logout -> performLogout()
            }
        }
    }

    /**
     * Plays the entrance animation, then installs the selection listener.
     */
    private fun setupBottomNavigation() {
        animateBottomNavigation()

        bottomNavigation.setOnItemSelectedListener { item ->
            if (suppressBottomNavSelectionHandling) return@setOnItemSelectedListener true
            animateNavItem(item.itemId)
            when (item.itemId) {
                R.id.bottom_home -> { /* already home */ }
                R.id.bottom_wallet -> navigateTo(WalletActivity::class.java)
                R.id.bottom_passbook -> navigateTo(PassbookActivity::class.java)
                R.id.bottom_winning -> navigateTo(WinningActivity::class.java)
                // Chat opens WhatsApp instead of a screen, then moves the selection back to home
                // so the chat tab does not stay highlighted. The flag blocks the selection event
                // that this reset fires. Clearing the flag in post waits until the current message
                // has been handled.
                R.id.bottom_chat -> {
                    openWhatsAppSupport()
                    suppressBottomNavSelectionHandling = true
                    bottomNavigation.selectedItemId = R.id.bottom_home
                    bottomNavigation.post { suppressBottomNavSelectionHandling = false }
                }
            }
            true
        }
    }

    /**
     * Runs once, from setupBottomNavigation.
     */
    private fun animateBottomNavigation() {
        // Fade and slide each nav item up into place.
        bottomNavigation.alpha = 1f
        // post waits until the bar has been laid out, so its item views exist. If the bar's first
        // child is not a ViewGroup, nothing animates.
        bottomNavigation.post {
            val navView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return@post
            for (i in 0 until navView.childCount) {
                val child = navView.getChildAt(i)
                child.alpha = 0f
                // Each item starts invisible and 60 px lower, then rises over 400 ms. No delay is
                // set, so all items move together.
                child.translationY = 60f
                child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400L)
                    .setInterpolator(DecelerateInterpolator(1.5f))
                    .start()
            }
        }
    }

    /**
     * Finds the item view whose id equals the menu item id. It shrinks that view to 92% over 80
     * ms, then returns it to full size over 120 ms. If no child matches, no animation runs.
     */
    private fun animateNavItem(itemId: Int) {
        val navView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until navView.childCount) {
            val child = navView.getChildAt(i)
            if (child.id == itemId) {
                // Quick snappy tap feedback: shrink then settle back
                child.animate()
                    .scaleX(0.92f).scaleY(0.92f)
                    .setDuration(80L)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        // This second step is started from the end action, so it plays only after
                        // the shrink has finished.
                        child.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(120L)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                    .start()
                break
            }
        }
    }

    /**
     * Reads the cached name and mobile, falling back to User and a blank line. No network call is
     * made here.
     */
    private fun loadUserData() {
        val name = prefManager.getUserName() ?: "User"
        val mobile = prefManager.getMobile() ?: ""
        tvWelcome.text = getString(R.string.home_welcome_fmt, name)
        tvMobile.text = mobile
    }


    private fun setupClickListeners() {
        walletUpiIcon.setOnClickListener {
            startActivity(Intent(this, WalletActivity::class.java))
        }
        btnAddFunds.setOnClickListener {
            // Only the deposit and withdraw launches are wrapped. If the activity cannot start,
            // they show a toast and log the error.
            try {
                startActivity(Intent(this, AddFundsActivity::class.java))
            } catch (e: Exception) {
                showToast("Could not open deposit screen. Please try again.")
                Log.e("HomeActivity", "Failed to open AddFundsActivity", e)
            }
        }
        btnHomeWhatsapp.setOnClickListener {
            openWhatsAppSupport()
        }
        btnWithdraw.setOnClickListener {
            try {
                startActivity(Intent(this, WithdrawFundsActivity::class.java))
            } catch (e: Exception) {
                showToast("Could not open withdraw screen. Please try again.")
                Log.e("HomeActivity", "Failed to open WithdrawFundsActivity", e)
            }
        }
        btnMainStarline.setOnClickListener {
            startActivity(Intent(this, StarlineActivity::class.java))
        }
        btnMainJackpot.setOnClickListener {
            startActivity(Intent(this, MainGaliDisawarActivity::class.java))
        }
    }

    /**
     * A pull refreshes the wallet, games and results at the same time. Only the wallet call stops
     * the spinner, through onDone, so the spinner stops when a wallet attempt ends, whether or not
     * games and results have arrived. If no mobile is stored, fetchWallet returns without calling
     * onDone.
     */
    private fun setupRefresh() {
        swipeRefresh.setOnRefreshListener {
            fetchWallet(onDone = { swipeRefresh.isRefreshing = false })
            fetchGamesFromApi()
            fetchResults()
        }
    }

    // ---- Games RecyclerView Setup ----

    private fun setupGamesRecyclerView() {
        // Sets up a vertical list of game cards.
        gamesAdapter = GamesAdapter()
        rvGames.layoutManager = LinearLayoutManager(this)
        rvGames.adapter = gamesAdapter
    }

    private fun setupQuickMarketButtons() {
    }

    // ---- Data Loading ----

    private fun loadGames() {
        // Empties the list so no stale cards show, then requests games and results separately.
        // Whichever arrives first is shown, and the cards rebind when the other lands.
        gamesAdapter.updateGames(emptyList())
        fetchGamesFromApi()
        fetchResults()
    }

    /**
     * retryCount counts the attempts that have already failed. For example, failures at counts 0,
     * 1 and 2 each schedule another attempt, and a failure at 3 gives up silently and leaves the
     * list as it was, so at most four requests are made. A body with success false or no data
     * counts as a failure.
     */
    internal fun fetchGamesFromApi(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getGames(mapOf("market_type" to currentMarketType))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success && body.data != null) {
                        // The adapter is touched only after switching to the main thread.
                        withContext(Dispatchers.Main) { gamesAdapter.updateGames(body.data.games) }
                    } else if (retryCount < 3) {
                        delay(1500)
                        // The retry is started from the main thread, but it launches its own IO
                        // coroutine, so the request still runs off the main thread.
                        withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                    }
                } else if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                }
            } catch (e: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchGamesFromApi(retryCount + 1) }
                }
            }
        }
    }

    /**
     * Asks for up to 200 results and rebuilds the results map from scratch on success. Here the
     * response is inspected on the main thread, where delay suspends the coroutine rather than
     * blocking the thread.
     */
    internal fun fetchResults(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = RetrofitClient.apiService.getResults(mapOf("limit" to "200"))
                withContext(Dispatchers.Main) {
                    if (resp.isSuccessful) {
                        val body = resp.body()
                        if (body != null && body.success && body.data != null) {
                            val results = LinkedHashMap<String, ResultItem>()
                            // Keys are normalized names, so names that differ only in case or
                            // spacing share one key and the later entry wins. If results is null
                            // the new map stays empty, and updateResults then clears all earlier
                            // results.
                            body.data.results?.forEach { results[normalizeName(it.getGameName())] = it }
                            gamesAdapter.updateResults(results)
                        } else if (retryCount < 3) {
                            delay(1500)
                            fetchResults(retryCount + 1)
                        }
                    } else if (retryCount < 3) {
                        delay(1500)
                        fetchResults(retryCount + 1)
                    }
                }
            } catch (_: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchResults(retryCount + 1) }
                }
            }
        }
    }

    /**
     * Runs one attempt in a new IO coroutine, passing the attempt count, a limit of 3 and this
     * activity to FetchContactInfoTask.
     */
    internal fun fetchContactInfo(retryCount: Int = 0) {
        // FetchContactInfoTask applies whatsapp, phone, telegram and the notice marquee, and
        // retries through fetchContactInfo.
        CoroutineScope(Dispatchers.IO).launch { FetchContactInfoTask(retryCount, 3, this@HomeActivity).run() }
    }

    /**
     * Runs one attempt in a new IO coroutine with the attempt count and a limit of 3.
     */
    internal fun fetchSettings(retryCount: Int = 0) {
        // fetchSettingsAttempt saves app_settings_prefs, applies the share link and retries
        // through fetchSettings.
        CoroutineScope(Dispatchers.IO).launch { fetchSettingsAttempt(retryCount, 3) }
    }

    /**
     * Sends the stored user id and the id of the last notification the user has seen; each
     * defaults to 0 when absent. A success response without a count counts as 0, which hides the
     * badge.
     */
    internal fun fetchNotificationCount(retryCount: Int = 0) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val userId = prefManager.prefs.getInt("user_id", 0)
                val lastSeen = prefManager.prefs.getInt("last_seen_notification_id", 0)
                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to userId.toString(),
                        "last_seen_id" to lastSeen.toString()
                    )
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    val count = response.body()?.data?.unreadCount ?: 0
                    withContext(Dispatchers.Main) { updateNotificationBadge(count) }
                } else if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchNotificationCount(retryCount + 1) }
                }
            } catch (e: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchNotificationCount(retryCount + 1) }
                }
            }
        }
    }

    /**
     * Returns at once when no mobile is stored, so neither the request nor onDone runs. Otherwise
     * a response carrying data updates both the card and the drawer header, and a failed response
     * retries up to 3 times.
     */
    internal fun fetchWallet(onDone: (() -> Unit)? = null, retryCount: Int = 0) {
        val mobile = prefManager.getMobile() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // A successful response without data changes nothing and is not retried.
                        response.body()?.data?.let {
                            // A null balance becomes blank, which formatRupee shows as just the
                            // rupee sign.
                            val balanceText = it.balance ?: ""
                            tvWalletBalance.text = formatRupee(balanceText)
                            updateDrawerBalance(balanceText)
                        }
                    } else if (retryCount < 3) {
                        delay(1500)
                        fetchWallet(onDone, retryCount + 1)
                    }
                }
            } catch (e: Exception) {
                if (retryCount < 3) {
                    delay(1500)
                    withContext(Dispatchers.Main) { fetchWallet(onDone, retryCount + 1) }
                }
            } finally {
                // finally runs onDone after this attempt ends, however it went. A retry passes the
                // same onDone along, so onDone runs once per attempt.
                withContext(Dispatchers.Main) { onDone?.invoke() }
            }
        }
    }
    // ---- UI Updates ----

    fun updateDrawerBalance(balance: String) {
        // Writes the balance unformatted, with a rupee sign and a space in front. For example,
        // 1234.5 shows as ₹ 1234.5 here while the card shows ₹1,234.50. A missing header view or
        // any exception is ignored.
        try {
            val header = navigationView.findViewById<TextView>(R.id.headerBalance)
            header?.text = "₹ $balance"
        } catch (_: Exception) {}
    }

    /**
     * Numeric input gets grouping and two decimals in US format, so 1234.5 becomes ₹1,234.50. Text
     * that does not parse is kept as it is, with a rupee sign added only if one is missing: abc
     * becomes ₹abc, and an empty string becomes ₹.
     */
    internal fun formatRupee(raw: String): String {
        return try {
            val amount = raw.toDouble()
            String.format(Locale.US, "₹%,.2f", amount)
        } catch (_: Exception) {
            if (raw.startsWith("₹")) raw else "₹$raw"
        }
    }

    /**
     * Converts the notice board HTML into plain text for the ticker.
     */
    private fun htmlToPlainText(raw: String): String {
        // Blank input returns empty before any HTML parsing.
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // The overload that takes flags exists from API 24 (N) onward. Older versions use the
        // deprecated single-argument form.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(s)
        }
        var plain = spanned.toString()
        // Non-breaking spaces from &nbsp; become plain spaces so the whitespace pass collapses
        // them as well. For example, <p>Hi&nbsp;&nbsp;all</p> ends up as Hi all.
        plain = plain.replace('\u00A0', ' ')
        plain = Pattern.compile("\\s+").matcher(plain).replaceAll(" ")
        return plain.trim()
    }

    /**
     * If the notice converts to nothing, the ticker keeps its current text, so a blank notice
     * never empties it.
     */
    fun updateMarquee() {
        val plain = htmlToPlainText(noticeBoardText)
        if (plain.isNotEmpty()) {
            tvAnnouncement.text = plain
            // Selecting the ticker again keeps the marquee scrolling after its text changes.
            tvAnnouncement.isSelected = true
        }
    }

    /**
     * A positive count shows the badge and caps the text, so 150 shows 99+ and 7 shows 7. Zero or
     * a negative count hides the badge entirely.
     */
    fun updateNotificationBadge(count: Int) {
        if (count > 0) {
            tvNotificationBadge.visibility = View.VISIBLE
            tvNotificationBadge.text = if (count > 99) "99+" else count.toString()
        } else {
            tvNotificationBadge.visibility = View.GONE
        }
    }

    // ---- Adapters ----

    inner class GamesAdapter : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {
        /**
         * GamesAdapter is an inner class so it can read resultsByName and call the activity's
         * helpers. This list holds only the games, which updateGames replaces all at once.
         */
        private val games = mutableListOf<Game>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game_card, parent, false)
            return GameViewHolder(view)
        }

        override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
            holder.bind(games[position])
        }

        override fun getItemCount(): Int = games.size

        /**
         * The items are copied into the adapter's own list, so later changes to newGames do not
         * show until the next call. notifyDataSetChanged rebinds every row.
         */
        fun updateGames(newGames: List<Game>) {
            games.clear()
            games.addAll(newGames)
            notifyDataSetChanged()
        }

        /**
         * Results are kept in the activity's map, not in the adapter. Rebinding every row lets
         * cards already on screen pick up results that arrived after the games.
         */
        fun updateResults(results: Map<String, ResultItem>) {
            resultsByName.clear()
            resultsByName.putAll(results)
            notifyDataSetChanged()
        }

        inner class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each view is looked up once per holder and reused on every bind.
             */
            private val tvGameName: TextView = itemView.findViewById(R.id.tvGameName)
            private val tvOpenTime: TextView = itemView.findViewById(R.id.tvOpenTime)
            private val tvCloseTime: TextView = itemView.findViewById(R.id.tvCloseTime)
            private val tvOpenBidsLine: TextView = itemView.findViewById(R.id.tvOpenBidsLine)
            private val tvCloseBidsLine: TextView = itemView.findViewById(R.id.tvCloseBidsLine)
            private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            private val tvOpenResult: TextView = itemView.findViewById(R.id.tvOpenResult)
            private val tvCloseResult: TextView = itemView.findViewById(R.id.tvCloseResult)
            private val tvJodiResult: TextView = itemView.findViewById(R.id.tvJodiResult)
            private val tvResultSummary: TextView = itemView.findViewById(R.id.tvResultSummary)
            private val tvResultCombined: TextView = itemView.findViewById(R.id.tvResultCombined)
            private val resultContainer: View = itemView.findViewById(R.id.resultContainer)
            private val gameActionBtn: View = itemView.findViewById(R.id.gameActionBtn)
            private val btnPlay: ImageView = itemView.findViewById(R.id.btnPlay)
            private val btnChart: View = itemView.findViewById(R.id.btnChart)

            /**
             * Sets status, button, result texts, listeners and chart visibility on every call, so
             * a recycled holder carries nothing over from its previous game.
             */
            fun bind(game: Game) {
                tvGameName.text = game.getGameName().uppercase()
                tvOpenTime.text = game.getOpenTime()
                tvCloseTime.text = game.getCloseTime()
                val fromApi = game.getResult()
                // The lookup uses the same normalizeName key that fetchResults wrote, so names
                // still match when they differ in case or spacing.
                val local = resultsByName[normalizeName(game.getGameName())]

                // Each field falls back on its own. A value from the game's own result wins, and
                // the results map supplies only the fields that are missing there.
                val openPanna = fromApi?.getOpenPanna() ?: local?.getOpenPanna()
                val closePanna = fromApi?.getClosePanna() ?: local?.getClosePanna()
                val openDigit = fromApi?.getOpenDigit() ?: local?.getOpenDigit()
                val closeDigit = fromApi?.getCloseDigit() ?: local?.getCloseDigit()

                // closeSessionOnly is true once an open digit is present, and isClosedToday once a
                // close digit is present. A blank value or a dash counts as absent.
                val actualMarketState = game.determineMarketState(
                    closeSessionOnly = !openDigit.isNullOrBlank() && openDigit != "-",
                    isClosedToday = !closeDigit.isNullOrBlank() && closeDigit != "-"
                )

                // A closed market shows a red label and the closed background, and hides the play
                // icon. Any other state shows the running label and a white play icon.
                if (actualMarketState == MarketState.Closed) {
                    tvStatus.text = getString(R.string.market_status_closed)
                    tvStatus.setTextColor(0xFFEF4444.toInt())
                    gameActionBtn.setBackgroundResource(R.drawable.game_play_circle_closed)
                    btnPlay.isVisible = false
                } else {
                    tvStatus.text = getString(R.string.market_is_running)
                    tvStatus.setTextColor(
                        ContextCompat.getColor(this@HomeActivity, R.color.play_now_green)
                    )
                    gameActionBtn.setBackgroundResource(R.drawable.home_game_play_circle_primary)
                    btnPlay.isVisible = true
                    btnPlay.setImageResource(R.drawable.ic_play_triangle_white)
                    btnPlay.imageTintList =
                        ContextCompat.getColorStateList(this@HomeActivity, R.color.white)
                }

                // A missing panna, a blank one or --- shows as ***.
                val openValue = openPanna?.takeIf { it.isNotBlank() && it != "---" } ?: "***"
                val closeValue = closePanna?.takeIf { it.isNotBlank() && it != "---" } ?: "***"
                // Open 5 with close 7 gives 57. Open 5 with the close missing or a dash gives 5.
                // No open digit gives ** whatever the close digit is.
                val jodiValue =
                    if (openDigit?.isNotBlank() == true && openDigit != "-" && closeDigit?.isNotBlank() == true && closeDigit != "-") {
                        openDigit + closeDigit
                    } else if (openDigit.isNullOrBlank() || openDigit == "-") {
                        "**"
                    } else {
                        openDigit
                    }

                // For example, open panna 123, jodi 57 and close panna 458 give 123-57-458. Before
                // any result is declared, the line reads ***-**-***.
                val line = "$openValue-$jodiValue-$closeValue"
                tvResultSummary.text = line
                tvResultCombined.text = line

                // The detailed result block stays hidden, but its fields are still filled below.
                resultContainer.isVisible = false

                tvOpenResult.text = openValue
                tvCloseResult.text = closeValue
                tvJodiResult.text = jodiValue

                // One listener serves both the play circle and the whole card. It uses the state
                // worked out in this bind, so a card keeps that state until it is bound again.
                val openGameAction = View.OnClickListener {
                    if (actualMarketState == MarketState.Closed) {
                        showToast(getString(R.string.market_closed_toast))
                    } else {
                        // A CloseSessionOnly state is passed on as close_session_only true.
                        openGamePlay(game, closeSessionOnly = actualMarketState == MarketState.CloseSessionOnly)
                    }
                }
                gameActionBtn.setOnClickListener(openGameAction)
                itemView.setOnClickListener(openGameAction)

                // INVISIBLE rather than GONE keeps the chart slot's space, so cards with and
                // without charts line up.
                val hasChartUrl = !game.getChartUrl().isNullOrBlank()
                btnChart.isClickable = hasChartUrl
                btnChart.visibility = if (hasChartUrl) View.VISIBLE else View.INVISIBLE
                btnChart.setOnClickListener {
                    if (hasChartUrl) openChart(game)
                    else showToast(getString(R.string.chart_not_available))
                }
            }
        }
    }

    // ---- Navigation Helpers ----

    private fun navigateTo(destination: Class<*>) {
        // Starts the destination and finishes this activity, so returning from there does not come
        // back to this instance. The class check stops a screen from relaunching itself.
        if (this::class.java == destination) return
        startActivity(Intent(this, destination))
        finish()
    }

    private fun openPhoneSupport() {
        val target = phoneNumber.ifBlank { whatsappNumber }.ifBlank {
            getString(R.string.default_contact_phone)
        }
        try {
            val cleaned = target.replace(Regex("[^0-9+]"), "")
            if (cleaned.isBlank()) {
                showToast(getString(R.string.support_phone_unavailable))
                return
            }
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned"))
            startActivity(intent)
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_dialer))
        }
    }

    private fun openTelegramSupport() {
        if (telegramLink.isBlank()) {
            showToast("Telegram support not available")
            return
        }
        try {
            val link = if (telegramLink.startsWith("http")) telegramLink else "https://t.me/$telegramLink"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: Exception) {
            showToast("Could not open Telegram")
        }
    }

    /**
     * Falls back to default_contact_phone while contact info has not loaded. Only digits are kept,
     * so +12 (345) 678 becomes 12345678, and the result opens a wa.me link with a greeting
     * prefilled. A number with no digits shows the unavailable toast.
     */
    private fun openWhatsAppSupport() {
        val target = whatsappNumber.ifBlank { getString(R.string.default_contact_phone) }
        try {
            val cleaned = target.replace(Regex("[^0-9]"), "")
            if (cleaned.isBlank()) {
                showToast(getString(R.string.support_whatsapp_unavailable))
                return
            }
            val link = "https://wa.me/$cleaned?text=Hello, I need help with the app"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: Exception) {
            showToast("Could not open WhatsApp")
        }
    }

    /**
     * Unlike navigateTo, this leaves the home screen in the back stack.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean = false) {
        val intent = Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.getId())
            putExtra("game_name", game.getGameName())
            putExtra("open_time", game.getOpenTime())
            putExtra("close_time", game.getCloseTime())
            putExtra("close_session_only", closeSessionOnly)
        }
        startActivity(intent)
    }

    /**
     * An empty chart URL shows a toast and opens nothing.
     */
    private fun openChart(game: Game) {
        val chartUrl = game.getChartUrl().orEmpty()
        if (chartUrl.isEmpty()) {
            Toast.makeText(this, "Chart not available for this game", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, ChartActivity::class.java).apply {
            putExtra("game_name", game.getGameName())
            putExtra("chart_url", chartUrl)
        }
        startActivity(intent)
    }

    private fun openChartsFromDrawer() {
        // The website value comes from the preferences that fetchSettings saves. Until it is
        // set, the drawer shows a hint instead.
        val prefs = getSharedPreferences("app_settings_prefs", MODE_PRIVATE)
        // A null value or one made only of whitespace counts as missing.
        val website = prefs.getString("website", "")?.trim().orEmpty()
        if (website.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }
        try {
            // ACTION_VIEW passes the URL to whichever app handles it. If none can, the failure
            // toast is shown.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(website)))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_charts))
        }
    }

    /**
     * The tutorial URL comes from a string resource, not from the server settings.
     */
    private fun openYoutubeTutorial() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.drawer_youtube_default_url))))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_youtube))
        }
    }

    /**
     * The link comes from the settings fetch. Until it arrives, a toast says sharing is
     * unavailable.
     */
    private fun shareApp() {
        if (shareLink.isBlank()) {
            showToast(getString(R.string.toast_share_unavailable))
            return
        }
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Lucky Star - Play & Win!")
                putExtra(Intent.EXTRA_TEXT, "Hey! Join Lucky Star and start winning today! Download now: $shareLink")
            }
            // createChooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_share))
        }
    }

    /**
     * Clears only the one preference file named here and leaves app_settings_prefs as it is.
     * NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the login screen
     * cannot return to any earlier screen.
     */
    private fun performLogout() {
        getSharedPreferences("reddymatka_prefs", MODE_PRIVATE).edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Subscribes to one fixed topic on every onCreate, without checking the result.
     */
    private fun subscribeToFcmTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("topic_alpha")
    }

    // Uses the given value, or else combines the two fallbacks as "first-second".
    private fun pickResultValue(value: String?, first: String?, second: String?): String {
        if (!value.isNullOrBlank()) return value
        return when {
            !first.isNullOrBlank() && !second.isNullOrBlank() -> "$first-$second"
            !first.isNullOrBlank() -> first
            !second.isNullOrBlank() -> second
            else -> "***"
        }
    }

    /**
     * Lowercases the name, trims it and removes all whitespace. For example, " Day Market "
     * becomes daymarket, and null becomes an empty key.
     */
    internal fun normalizeName(name: String?): String {
        return (name ?: "").lowercase().trim().replace(Regex("\\s+"), "")
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Back first closes an open drawer. Only when the drawer is already closed does it ask before
     * leaving.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            showExitDialog()
        }
    }

    /**
     * Builds the exit dialog in code, with a transparent window so the rounded white card shows
     * its corners.
     */
    private fun showExitDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // dp converts to whole pixels. For example, at a density of 2.75, dp(28) is 77 px.
        val density = resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        fun dpF(v: Int) = v * density

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(28), dp(28), dp(24))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpF(20)
            }
            elevation = dpF(12)
        }

        // Emoji illustration
        layout.addView(TextView(this).apply {
            text = "👋"
            textSize = 42f
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        })

        // Title
        layout.addView(TextView(this).apply {
            text = "Leaving so soon?"
            setTextColor(0xFF0F172A.toInt())
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        })

        // Subtitle
        layout.addView(TextView(this).apply {
            text = "Are you sure you want to exit\nLucky Star?"
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        })

        // Button row
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(24) }
        }

        // Cancel button
        val btnCancel = TextView(this).apply {
            text = "No, Stay"
            setTextColor(0xFF1A1F6B.toInt())
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(dp(0), dp(12), dp(0), dp(12))
            background = GradientDrawable().apply {
                setColor(0xFFF0F2FF.toInt())
                cornerRadius = dpF(12)
                setStroke(dp(2), 0xFF1A1F6B.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginEnd = dp(8) }
            setOnClickListener {
                dialog.window?.decorView?.animate()?.scaleX(1.03f)?.scaleY(1.03f)?.setDuration(100L)
                    ?.withEndAction {
                        dialog.window?.decorView?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100L)?.start()
                    }?.start()
                dialog.dismiss()
            }
        }
        btnRow.addView(btnCancel)

        // Exit button
        val btnExit = TextView(this).apply {
            text = "Yes, Exit"
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(dp(0), dp(12), dp(0), dp(12))
            background = GradientDrawable().apply {
                setColor(0xFFEF4444.toInt())
                cornerRadius = dpF(12)
            }
            elevation = dpF(4)
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dp(8) }
            setOnClickListener {
                dialog.dismiss()
                // finishAffinity closes this activity and every activity below it in the task, not
                // just this screen.
                finishAffinity()
            }
        }
        btnRow.addView(btnExit)

        layout.addView(btnRow)
        dialog.setContentView(layout)
        // The width is 85% of the screen, for example 918 px on a 1080 px screen. It is set after
        // setContentView and before show.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        // Simple scale-in animation
        dialog.window?.decorView?.apply {
            // The entrance runs after show, on the visible window. It grows from 80% and fades in
            // over 280 ms, overshooting slightly.
            scaleX = 0.8f; scaleY = 0.8f; alpha = 0f
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(280L)
                .setInterpolator(OvershootInterpolator(1.1f)).start()
        }
    }

}

/**
 * An overload of fetchWallet that takes the mobile and the retry limit directly. It runs in
 * lifecycleScope, so its coroutine is cancelled when the activity is destroyed. On a response with
 * success true it hands the body and onDone to applyWalletResponse. Otherwise it retries every 1.5
 * s until retryCount reaches maxRetries, and only then calls onDone itself.
 */
fun HomeActivity.fetchWallet(mobile: String, retryCount: Int, maxRetries: Int, onDone: () -> Unit) {
    lifecycleScope.launch {
        try {
            val res = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            if (res.isSuccessful && res.body()?.success == true) {
                // The !! holds because the check above already saw a non-null body with success
                // true.
                withContext(Dispatchers.Main) { applyWalletResponse(res.body()!!, onDone) }
            } else if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { fetchWallet(mobile, retryCount + 1, maxRetries, onDone) }
            } else {
                withContext(Dispatchers.Main) { onDone() }
            }
        } catch (e: Exception) {
            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { fetchWallet(mobile, retryCount + 1, maxRetries, onDone) }
            } else {
                withContext(Dispatchers.Main) { onDone() }
            }
        }
    }
}
