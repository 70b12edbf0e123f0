/*
 * Provides a shared screen shell with a drawer, toolbar, bottom navigation, pull-to-refresh,
 * notification badge, wallet balance and transaction list. onCreate inflates the subclass layout
 * and binds views, then wires the toolbar, drawer toggle and listeners. It selects the initial
 * bottom item while a guard flag keeps that selection from navigating. onResume rebinds the drawer
 * and reloads the balance and unread count; those requests run on the IO dispatcher and switch to
 * Main before touching views. Drawer and bottom-bar clicks both go through handleNavigation, which
 * either acts in place or starts another activity and finishes this one, and the companion Hooks
 * object holds the listener entry points that call back into the activity.
 */
package com.gartadex.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import com.gartadex.network.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base for all main pages. Optional visual tweaks can go in subclasses.
 */
abstract class BasePageActivity : BaseLocaleActivity() {

    /**
     * These views are bound in initViews from pageLayoutId, so reading any of them before onCreate
     * reaches initViews throws an uninitialized-property exception.
     */
    lateinit var drawerLayout: DrawerLayout
    /**
     * Assigned in setupToolbar; refreshDrawerIcon checks isInitialized so calls that arrive before
     * that assignment return quietly.
     */
    lateinit var drawerToggle: ActionBarDrawerToggle
    lateinit var navigationView: NestedScrollView
    lateinit var bottomNavigation: BottomNavigationView
    lateinit var toolbar: Toolbar
    lateinit var tvTitle: TextView
    lateinit var tvSubtitle: TextView
    lateinit var tvWalletBalance: TextView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var rvTransactions: RecyclerView
    lateinit var emptyTransactionsContainer: View

    /**
     * Private because only initViews and updateNotificationBadge use them; the badge text is set
     * by updateNotificationBadge.
     */
    private lateinit var notificationContainer: View
    private lateinit var tvNotificationBadge: TextView

    /**
     * Header views are looked up inside navigationView and may be null, so every write to them
     * uses a safe call.
     */
    private var headerName: TextView? = null
    private var headerMobile: TextView? = null
    private var headerInitials: TextView? = null
    var headerBalance: TextView? = null

    /** Toolbar drawer (hamburger) icon tint; defaults to white. */
    private var drawerIconColor: Int = Color.WHITE

    /**
     * Set to true while code changes the bottom selection, so onBottomNavItemSelected skips the
     * press animation and navigation for that change.
     */
    private var isSettingUpBottomNav = false
    /**
     * Nullable because the lookup result is stored as-is, and a layout without this id leaves it
     * null.
     */
    var contentContainer: ViewGroup? = null

    // --- App settings from API ---
    var shareLink: String = ""
    /**
     * shareLink and websiteUrl stay empty until fetchSettings gets a successful response; shareApp
     * and openChartsFromDrawer check for blank values and cope with that.
     */
    var websiteUrl: String = ""

    /** Layout for this screen (must contain R.id.* toolbar, drawerLayout, navigationView, etc.). */
    @LayoutRes
    open val pageLayoutId: Int = R.layout.activity_page_template

    /** Which drawer item should appear selected */
    abstract val drawerMenuId: Int

    /** Which bottom nav item should appear selected */
    abstract val bottomMenuId: Int

    /**
     * Read twice, once for the toolbar title in setupToolbar and once for tvTitle in onCreate.
     */
    @StringRes
    abstract fun pageTitleRes(): Int

    /**
     * A null return makes onCreate write empty subtitle text.
     */
    @StringRes
    open fun pageSubtitleRes(): Int? = null

    /**
     * The order matters: setContentView must come before initViews, and initViews before any setup
     * call, because they all use the lateinit views it binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(pageLayoutId)
        // Only launches a coroutine, so the settings fields are still empty when the rest of
        // onCreate runs.
        fetchSettings()
        initViews()
        setupToolbar()
        setupNavigationDrawer()
        setupBottomNavigation()
        setupRefresh()
        NavDrawerSetup.applyHighlight(navigationView, drawerMenuId)
        // Guards the programmatic selection below; without it, setting selectedItemId would run
        // handleNavigation for this page's own item.
        isSettingUpBottomNav = true
        // A null from initialBottomSelection leaves the bottom bar's selection as the view set it.
        initialBottomSelection()?.let { bottomNavigation.selectedItemId = it }
        isSettingUpBottomNav = false
        tvTitle.text = getString(pageTitleRes())
        // A null subtitle resource gives empty text rather than leaving the view untouched.
        pageSubtitleRes()?.let { tvSubtitle.text = getString(it) } ?: run { tvSubtitle.text = "" }
        // Runs last, so the reveal animation starts after the bottom item has been selected.
        animateBottomNavigation()
    }

    /**
     * Runs on every return to the screen, so the balance and badge reflect changes made on other
     * pages.
     */
    override fun onResume() {
        super.onResume()
        // Static nav shell from [NavDrawerSetup].
        NavDrawerSetup.bindStaticUi(navigationView)
        // Reapplies the tint and indicator in case they were changed while the screen was paused.
        refreshDrawerIcon()
        refreshBalance()
        fetchNotificationCount()
    }

    // ─────────────────────────────────────────────────────────────
    // Settings API
    // ─────────────────────────────────────────────────────────────

    private fun fetchSettings() {
        // Network work runs on IO; the field writes happen on Main, where the click handlers that
        // read them also run.
        lifecycleScope.launch(Dispatchers.IO) {
            // Any exception, including a network failure, is swallowed, so settings simply stay
            // empty.
            try {
                val response = RetrofitClient.apiService.getSettings(emptyMap())
                withContext(Dispatchers.Main) {
                    // Fields change only when both the HTTP call and the body's success flag
                    // succeed; otherwise the previous values stay.
                    if (response.isSuccessful && response.body()?.success == true) {
                        response.body()?.data?.let { settings ->
                            shareLink = settings.shareLink ?: ""
                            // A null website becomes an empty string, and surrounding whitespace
                            // is trimmed.
                            websiteUrl = settings.website?.trim() ?: ""
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Notifications
    // ─────────────────────────────────────────────────────────────

    private fun fetchNotificationCount() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A missing user id defaults to 0, and both ids are sent as decimal strings.
                val userId = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE).getInt("user_id", 0)
                val lastSeenId = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE).getInt("last_seen_notification_id", 0)
                val response = RetrofitClient.apiService.getNotifications(mapOf("user_id" to userId.toString(), "last_seen_id" to lastSeenId.toString()))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A missing data block counts as 0 unread, which hides the badge.
                        val unreadCount = response.body()?.data?.unreadCount ?: 0
                        updateNotificationBadge(unreadCount)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Worked example: 5 shows "5", 150 shows "99+", and 0 or any negative count hides the badge
     * with GONE.
     */
    fun updateNotificationBadge(count: Int) {
        if (count > 0) {
            tvNotificationBadge.visibility = View.VISIBLE
            tvNotificationBadge.text = if (count > 99) "99+" else count.toString()
        } else {
            tvNotificationBadge.visibility = View.GONE
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Init
    // ─────────────────────────────────────────────────────────────

    private fun initViews() {
        // The layout named by pageLayoutId has to contain each of these ids.
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        toolbar = findViewById(R.id.toolbar)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvTransactions = findViewById(R.id.rvTransactions)
        emptyTransactionsContainer = findViewById(R.id.emptyTransactionsContainer)
        contentContainer = findViewById(R.id.contentContainer)
        // The list gets its layout manager once here; renderTransactions later only swaps the
        // adapter.
        rvTransactions.layoutManager = LinearLayoutManager(this)

        // Notification icon
        notificationContainer = findViewById(R.id.notificationContainer)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)
        // Clicks go through Hooks.openNotifications, which starts NotificationsActivity.
        notificationContainer.setOnClickListener { openNotifications(this, it) }

        // Binding happens here before the header lookups, and again in each onResume.
        NavDrawerSetup.bindStaticUi(navigationView)

        // Header name / mobile / initials / balance
        headerName     = navigationView.findViewById(R.id.headerName)
        headerMobile   = navigationView.findViewById(R.id.headerMobile)
        headerInitials = navigationView.findViewById(R.id.headerInitials)
        headerBalance  = navigationView.findViewById(R.id.headerBalance)


        // Read user data from SharedPreferences
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        // A missing stored name shows "User".
        val name = prefs.getString("user_name", null) ?: "User"
        headerName?.text = name
        // The initial below uses the first character of the name, so "xyz" gives "X", and an empty
        // stored name has no first character and falls back to "U".
        headerMobile?.text = prefs.getString("user_mobile", null) ?: ""

        // Generate initial letter for avatar
        headerInitials?.text = name.firstOrNull()?.toString()?.uppercase() ?: "U"

        // This is placeholder text until refreshBalance calls renderBalance with the fetched
        // value.
        headerBalance?.text = "₹ 0.00"

    }

    // ─────────────────────────────────────────────────────────────
    // Drawer & Toolbar
    // ─────────────────────────────────────────────────────────────

    private fun setupToolbar() {
        // The title is set before setSupportActionBar so the action bar starts with it.
        toolbar.title = getString(pageTitleRes())
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        // app_name serves as both the open and close accessibility description.
        drawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.app_name, R.string.app_name
        )
        // Registering the toggle as a listener lets it follow drawer slides and open and close
        // events.
        drawerLayout.addDrawerListener(drawerToggle)
        // A second listener reapplies the tint and indicator each time the drawer closes.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                refreshDrawerIcon()
            }
        })
        // This subclass hook runs after the toggle exists; the default applies white through
        // applyDrawerIconColor.
        configureToolbarForPage()
        // syncState matches the indicator to the drawer's current open state.
        drawerToggle.syncState()
        refreshDrawerIcon()
        // Runs refreshDrawerIcon once more from the toolbar's message queue, after the work
        // already queued there.
        toolbar.post { refreshDrawerIcon() }
    }

    /** Called once the drawer toggle is wired. Override to tweak toolbar (e.g. [applyDrawerIconColor]). */
    open fun configureToolbarForPage() {
        applyDrawerIconColor(ContextCompat.getColor(this, R.color.white))
    }

    /**
     * Stores the tint and applies it at once; the value is applied again on resume and after each
     * drawer close.
     */
    fun applyDrawerIconColor(@ColorInt drawerIconColor: Int) {
        this.drawerIconColor = drawerIconColor
        refreshDrawerIcon()
    }

    private fun refreshDrawerIcon() {
        if (!::drawerToggle.isInitialized) return
        val drawable = drawerToggle.drawerArrowDrawable
        // The paint is changed and invalidated only when the color differs from the stored tint.
        if (drawable.paint.color != drawerIconColor) {
            drawable.paint.color = drawerIconColor
            drawable.invalidateSelf()
        }
        // The drawable is forced fully opaque and set as both the toolbar navigation icon and the
        // home-as-up indicator.
        drawable.alpha = 255
        toolbar.navigationIcon = drawable
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(drawable)
    }

    /**
     * Back first closes an open drawer; otherwise it replaces this page with Home or Wallet.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // This goes to Home when the intent has from_home, when drawerMenuId is neither
            // nav_wallet nor nav_bank, or when this is WalletActivity. A page with drawerMenuId
            // nav_bank opened without the extra therefore goes to WalletActivity. On HomeActivity
            // itself, navigateTo returns without doing anything.
            if (intent.getBooleanExtra("from_home", false) || (drawerMenuId != R.id.nav_wallet && drawerMenuId != R.id.nav_bank) || this::class.java == WalletActivity::class.java) {
                navigateTo(HomeActivity::class.java)
            } else {
                navigateTo(WalletActivity::class.java)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Bottom Navigation
    // ─────────────────────────────────────────────────────────────

    private fun animateBottomNavigation() {
        // Posted so the reveal runs once the bottom bar has laid out its item views.
        bottomNavigation.alpha = 1f
        bottomNavigation.post { revealBottomNavItems(this) }
    }

    /**
     * Takes the bar's first child as the menu view holding item views whose ids match menu item
     * ids; if it isn't a ViewGroup, nothing animates.
     */
    private fun animateNavItem(itemId: Int) {
        val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until menuView.childCount) {
            val child = menuView.getChildAt(i)
            if (child.id == itemId) {
                // A press shrinks the item to 92% over 80 ms, and the end action restores full
                // scale over 120 ms.
                child.animate()
                    .scaleX(0.92f).scaleY(0.92f)
                    .setDuration(80)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction { resetNavItemScale(child) }
                    .start()
                break
            }
        }
    }

    private fun setupBottomNavigation() {
        // Every selection goes through Hooks.onBottomNavItemSelected, which checks
        // isSettingUpBottomNav.
        bottomNavigation.setOnItemSelectedListener { item -> onBottomNavItemSelected(this, item) }
    }

    /** Bottom item to select initially; return null to select none. Drawer is always configured. */
    open fun initialBottomSelection(): Int? = bottomMenuId

    /**
     * Maps ids from both the bottom menu and the drawer. Chat, share, charts, YouTube and logout
     * act in place and return early, the other known ids map to an activity, and unknown ids map
     * to null and do nothing.
     */
    private fun handleNavigation(itemId: Int) {
        val cls: Class<*>? = when (itemId) {
            R.id.bottom_home -> HomeActivity::class.java
            R.id.bottom_wallet -> WalletActivity::class.java
            R.id.bottom_winning -> WinningActivity::class.java
            R.id.bottom_passbook -> PassbookActivity::class.java
            R.id.bottom_chat -> { showGetSupportBottomSheet(); return }
            R.id.nav_home    -> HomeActivity::class.java
            R.id.nav_wallet  -> WalletActivity::class.java
            R.id.nav_profile, R.id.nav_settings -> ProfileActivity::class.java
            R.id.nav_winning -> WinningActivity::class.java
            R.id.nav_passbook -> PassbookActivity::class.java
            R.id.nav_notice -> NoticeBoardActivity::class.java
            R.id.nav_game_rate -> GameRatesActivity::class.java
            R.id.nav_bank -> BankDetailsActivity::class.java
            R.id.nav_change_password -> ChangePasswordActivity::class.java
            /** Share — uses [shareLink] from settings. */
            R.id.nav_share -> {
                shareApp()
                return
            }
            /** Open charts on the website url from settings. */
            R.id.nav_charts -> {
                openChartsFromDrawer()
                return
            }
            /** App language picker. */
            R.id.nav_language -> LanguageSelectActivity::class.java
            /** YouTube tutorial — set url in [R.string.drawer_youtube_default_url]. */
            R.id.nav_youtube -> {
                openYoutubeTutorial()
                return
            }
            R.id.nav_logout -> { performLogout(); return }
            else -> null
        }
        // A null class means the id was not recognised, so nothing happens.
        cls?.let { navigateTo(it) }
    }

    /**
     * Opening the current page's own class does nothing. Any other target is started and this
     * activity finishes, so it leaves the back stack.
     */
    private fun navigateTo(cls: Class<*>) {
        if (this::class.java == cls) return
        startActivity(Intent(this, cls))
        finish()
    }

    private fun openChartsFromDrawer() {
        // Falls back to the "website" value in app_settings_prefs when settings have not loaded or
        // returned a blank URL.
        val fromSettings = websiteUrl.ifBlank {
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE).getString("website", "") ?: ""
        }
        val url = fromSettings.trim()
        // Without any URL, a hint toast is shown instead of an intent.
        if (url.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }
        // A failure to start the view intent, for example when no app can handle it, is caught and
        // shown as a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_charts))
        }
    }

    private fun openYoutubeTutorial() {
        // The URL comes from a string resource, not from the settings response.
        val url = getString(R.string.drawer_youtube_default_url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_open_youtube))
        }
    }

    private fun shareApp() {
        // An empty shareLink means settings did not load or had no link, so the user gets a toast
        // instead.
        if (shareLink.isBlank()) {
            showToast(getString(R.string.toast_share_unavailable))
            return
        }
        try {
            // This is a plain-text send intent wrapped in a chooser, with the link at the end of
            // the message body.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Lucky Play - Play & Win!")
                putExtra(Intent.EXTRA_TEXT, "Hey! Join Lucky Play and start winning today! Download now: $shareLink")
            }
            startActivity(Intent.createChooser(sendIntent, "Share via"))
        } catch (_: Exception) {
            showToast(getString(R.string.toast_could_not_share))
        }
    }

    /**
     * The sheet opens over this page, and the bar is then set back to bottomMenuId under the guard
     * so the reselection does not navigate.
     */
    private fun showGetSupportBottomSheet() {
        GetSupportBottomSheet.show(this)
        // Ensure nav stays on current page since this is a sheet over it
        isSettingUpBottomNav = true
        bottomNavigation.selectedItemId = bottomMenuId
        // The guard is cleared on a later turn of the message queue, not right away.
        bottomNavigation.post { isSettingUpBottomNav = false }
    }

    private fun setupNavigationDrawer() {
        // Logout is handled here directly, and every other drawer id goes through
        // handleNavigation.
        NavDrawerSetup.wireClicks(navigationView, drawerLayout) { id ->
            if (id == R.id.nav_logout) performLogout() else handleNavigation(id)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Logout
    // ─────────────────────────────────────────────────────────────

    private fun performLogout() {
        // Clears every key in this preferences file, including user id, name, mobile and last seen
        // notification id.
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        prefs.edit().clear().apply()
        
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes all existing activities, so back cannot return to a
        // logged-in page.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // ─────────────────────────────────────────────────────────────
    // Pull-to-Refresh & Wallet
    // ─────────────────────────────────────────────────────────────

    private fun setupRefresh() {
        // Refresh gestures go through Hooks.onRefreshRequested to the overridable onPullToRefresh.
        swipeRefresh.setOnRefreshListener { onRefreshRequested(this) }
    }

    /** Pull-to-refresh handler; override for custom refresh behavior. */
    open fun onPullToRefresh() {
        // The spinner stops right away, before the balance request launched above has finished.
        refreshBalance()
        swipeRefresh.isRefreshing = false
    }

    private fun refreshBalance() {
        // Without a stored mobile number no request is made and the shown balance stays as it is.
        val mobile = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE).getString("user_mobile", null) ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A null balance field is passed on, and renderBalance shows it as "0".
                        renderBalance(response.body()?.data?.balance)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    // ─────────────────────────────────────────────────────────────
    // UI Helpers
    // ─────────────────────────────────────────────────────────────

    /** Format balance text inside the toolbar chip (e.g. ₹ prefix). */
    open fun formatToolbarBalance(value: String): String = "₹$value"

    /** Render balance to both toolbar and the drawer header. */
    open fun renderBalance(balance: String?) {
        // Worked example: " 120.50 " is trimmed to "120.50", giving "₹120.50" in the toolbar
        // through formatToolbarBalance and "₹ 120.50" in the header.
        val value = (balance ?: "0").trim()
        tvWalletBalance.text = formatToolbarBalance(value)
        headerBalance?.text = "₹ $value"
    }

    /**
     * A null or empty list shows the empty state and hides the list; otherwise each call installs
     * a new adapter over the given list.
     */
    fun renderTransactions(
        items: List<Transaction>?,
        emptyTitle: CharSequence = getString(R.string.empty_state_title_default),
        emptySubtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        @DrawableRes emptyIcon: Int = R.drawable.ic_empty_transactions
    ) {
        if (items.isNullOrEmpty()) {
            showEmptyState(emptyTitle, emptySubtitle, emptyIcon)
            rvTransactions.visibility = View.GONE
            return
        }
        hideEmptyState()
        rvTransactions.visibility = View.VISIBLE
        rvTransactions.adapter = TransactionsAdapter(items)
    }

    fun showEmptyState(
        title: CharSequence = getString(R.string.empty_state_title_default),
        subtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        @DrawableRes icon: Int = R.drawable.ic_empty_transactions
    ) {
        // Text and icon are configured first, and only then is the container made visible.
        EmptyStateHelper.configure(emptyTransactionsContainer, title, subtitle, icon)
        EmptyStateHelper.show(emptyTransactionsContainer)
    }

    fun hideEmptyState() {
        EmptyStateHelper.hide(emptyTransactionsContainer)
    }

    /**
     * Uses the short duration; all toasts on this page go through here.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ─────────────────────────────────────────────────────────────
    // Transactions Adapter (inner class)
    // ─────────────────────────────────────────────────────────────

    inner class TransactionsAdapter(
        private val items: List<Transaction>
    ) : RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder>() {

        /**
         * Item rows are inflated without attaching to the parent, which is the usual form for a
         * RecyclerView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_transaction, parent, false)
            return TransactionViewHolder(view)
        }

        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * The count equals the list passed at construction; the adapter keeps no other state.
         */
        override fun getItemCount(): Int = items.size

        inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The row views are looked up once per holder and reused on every bind.
             */
            private val title: TextView = itemView.findViewById(R.id.tvTxnTitle)
            private val subtitle: TextView = itemView.findViewById(R.id.tvTxnSubtitle)
            private val date: TextView = itemView.findViewById(R.id.tvTxnDate)
            private val amount: TextView = itemView.findViewById(R.id.tvTxnAmount)
            private val status: TextView = itemView.findViewById(R.id.tvTxnStatus)
            private val icon: ImageView = itemView.findViewById(R.id.ivTxnIcon)
            /**
             * Takes the icon's direct parent as the background view whose drawable bind changes.
             */
            private val iconBg: View = icon.parent as View

            fun bind(tx: Transaction) {
                // Fields are lowercased so the keyword checks below ignore case, and nulls become
                // empty strings that match no keyword.
                val type     = tx.type?.lowercase() ?: ""
                val mode     = tx.mode?.lowercase() ?: ""
                val txStatus = tx.status?.trim()?.lowercase() ?: ""
                val amountValue = tx.amount ?: "0"

                // Title: use mode first (Deposit/Withdraw/Winning), fallback to type
                val isIncoming = type.contains("received") || type.contains("deposit") || mode.contains("deposit") || mode.contains("winning")
                // Mode is checked before type. Mode "Withdraw Request" gives txn_withdrawal, and a
                // blank mode with type "bet" falls to else and shows "Bet".
                title.text = when {
                    mode.contains("deposit")  -> itemView.context.getString(R.string.txn_deposit)
                    mode.contains("withdraw") -> itemView.context.getString(R.string.txn_withdrawal)
                    mode.contains("winning")  -> itemView.context.getString(R.string.txn_winning)
                    type.contains("received")  -> itemView.context.getString(R.string.txn_received)
                    type.contains("paid")      -> itemView.context.getString(R.string.txn_paid)
                    else                -> tx.type?.replaceFirstChar { it.uppercase() } ?: itemView.context.getString(R.string.txn_generic)
                }

                // Subtitle: truncate remark to 40 chars
                val remark = tx.remark ?: ""
                // A 45-character remark keeps its first 40 characters plus "...", making 43, and
                // an empty remark shows txn_fund.
                subtitle.text = if (remark.length > 40) remark.take(40) + "..." else remark.ifEmpty { itemView.context.getString(R.string.txn_fund) }

                // Date: "Jul 15, 2024 • 2:30 PM" style
                val txDate = tx.date ?: ""
                val txTime = tx.time ?: ""
                date.text = formatDateTime(txDate, txTime)

                // Amount
                if (isIncoming) {
                    // Incoming means type contains received or deposit, or mode contains deposit
                    // or winning. A mode of withdraw with type paid is outgoing, so it gets the
                    // "-₹" prefix and the red background.
                    amount.text = "+₹$amountValue"
                    // Fixed literal colors that are not theme resources.
                    amount.setTextColor(Color.parseColor("#10B981"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    icon.setImageResource(R.drawable.ic_depo)
                } else {
                    amount.text = "-₹$amountValue"
                    amount.setTextColor(Color.parseColor("#EF4444"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    icon.setImageResource(R.drawable.ic_withdrawicon)
                }

                // Status badge + icon background override
                when (txStatus) {
                    "success" -> {
                        // This block runs after the amount block, so its icon background replaces
                        // the one chosen there; a pending deposit ends up with txn_icon_bg_orange.
                        status.text = itemView.context.getString(R.string.txn_success)
                        status.setBackgroundResource(R.drawable.status_badge_success)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    }
                    "pending" -> {
                        status.text = itemView.context.getString(R.string.txn_pending)
                        status.setBackgroundResource(R.drawable.status_badge_pending)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_orange)
                    }
                    else -> {
                        // Any status other than success or pending, including an empty one, is
                        // shown as rejected.
                        status.text = itemView.context.getString(R.string.txn_rejected)
                        status.setBackgroundResource(R.drawable.status_badge_failed)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    }
                }
            }

            /**
             * Expects a date in three dash-separated parts with the year first, and a
             * colon-separated time. For month "07", day "05" and time "14:30", it yields "Jul 5,
             * <year> • 2:30 PM".
             */
            private fun formatDateTime(rawDate: String, rawTime: String): String {
                return try {
                    val parts = rawDate.split("-")
                    if (parts.size == 3) {
                        val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
                        // An out-of-range month such as 13 falls back to the raw text "13" instead
                        // of throwing.
                        val m = months.getOrElse(parts[1].toInt() - 1) { parts[1] }
                        val d = parts[2].toInt()
                        val y = parts[0]
                        val tp = rawTime.split(":")
                        val time = if (tp.size >= 2) {
                            val h = tp[0].toInt()
                            val min = tp[1]
                            val ampm = if (h >= 12) "PM" else "AM"
                            // Hour 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 lose 12. Any
                            // non-numeric part throws and is caught below, giving "date • time"
                            // unchanged.
                            val h12 = if (h > 12) h - 12 else if (h == 0) 12 else h
                            "$h12:$min $ampm"
                        } else rawTime
                        "$m $d, $y • $time"
                    } else "$rawDate • $rawTime"
                } catch (e: Exception) {
                    "$rawDate • $rawTime"
                }
            }
        }
    }
    /**
     * These static entry points take the activity as a parameter and reach its private members,
     * which a companion object is allowed to do.
     */
    companion object Hooks {

        /** Restores nav item scale after press feedback. */
        fun resetNavItemScale(view: View) {
            // Restores full scale over 120 ms after the press shrink in animateNavItem.
            view.animate().scaleX(1f).scaleY(1f).setDuration(120).setInterpolator(DecelerateInterpolator()).start()
        }

        @JvmStatic
        fun openNotifications(activity: BasePageActivity, view: View) {
            activity.startActivity(Intent(activity, NotificationsActivity::class.java))
        }

        @JvmStatic
        fun revealBottomNavItems(activity: BasePageActivity) {
            // The reveal is posted, so it may run after the activity starts finishing; in that
            // case it does nothing.
            if (activity.isFinishing || activity.isDestroyed) return
            val bottomNavigation = activity.bottomNavigation
            val menuView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return
            for (i in 0 until menuView.childCount) {
                val child = menuView.getChildAt(i)
                // Each item starts transparent and 60 px lower, then fades and slides into place
                // over 400 ms.
                child.alpha = 0f
                child.translationY = 60f
                child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setInterpolator(DecelerateInterpolator(1.5f))
                    .start()
            }
        }

        @JvmStatic
        fun onRefreshRequested(activity: BasePageActivity) {
            // Delegating here keeps the refresh listener thin, so subclasses override
            // onPullToRefresh alone.
            activity.onPullToRefresh()
        }

        @JvmStatic
        fun onBottomNavItemSelected(
            activity: BasePageActivity,
            item: MenuItem
        ): Boolean {
            // Under the guard the press animation and navigation are skipped. The function returns
            // true in both cases, which lets the bar show the item as selected.
            if (!activity.isSettingUpBottomNav) {
                activity.animateNavItem(item.itemId)
                activity.handleNavigation(item.itemId)
            }
            return true
        }
    }
}
