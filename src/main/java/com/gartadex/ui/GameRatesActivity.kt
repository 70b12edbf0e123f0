/*
 * Shows the game payout rates page, reshapes the shared toolbar for it, and loads rates from the
 * API. onCreate inflates the page into the base content container, then starts a fetch on the IO
 * dispatcher and switches to Main to update the views. Any failure, whether an HTTP error,
 * success=false or an exception, falls back to a built-in rate table. Every render rebuilds the
 * cards, renames them to canonical labels and fades them in one after another, and a
 * pull-to-refresh repeats the fetch.
 */
package com.gartadex.ui

import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.gartadex.R
import com.gartadex.network.GameRateItem
import com.gartadex.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameRatesActivity : BasePageActivity() {

    override fun pageTitleRes() = R.string.toolbar_game_rates
    override val drawerMenuId = R.id.nav_game_rate
    override val bottomMenuId = R.id.bottom_home

    override fun configureToolbarForPage() {
        val navyInk = androidx.core.content.ContextCompat.getColor(this, R.color.primary)

        val white = androidx.core.content.ContextCompat.getColor(this, R.color.white)

        (toolbar.parent as? View)?.setBackgroundColor(white)
        toolbar.setTitleTextColor(navyInk)

        findViewById<View?>(R.id.notificationContainer)?.visibility = View.GONE

        val walletBar = findViewById<LinearLayout?>(R.id.walletBar)
        val tvBalance = findViewById<TextView?>(R.id.tvWalletBalance)
        // The icon must be taken before removeAllViews below, because it is read as the bar's
        // first child.
        val icon = walletBar?.getChildAt(0) as? android.widget.ImageView
        // If any of the three views is missing, the wallet bar is left untouched.
        if (walletBar != null && tvBalance != null && icon != null) {
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))

            tvBalance.setTextColor(white)
            // The balance is added first, so in the horizontal bar it sits left of the round icon.
            walletBar.addView(tvBalance, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dp(10)
            })

            icon.setBackgroundResource(R.drawable.circle_white_filled)
            icon.setImageResource(R.drawable.ic_wallet)
            icon.setColorFilter(navyInk, PorterDuff.Mode.SRC_IN)
            icon.setPadding(dp(7), dp(7), dp(7), dp(7))
            icon.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            walletBar.addView(icon, LinearLayout.LayoutParams(dp(32), dp(32)))
        }
        applyDrawerIconColor(navyInk)
    }

    /**
     * These are set in setupUI and must be assigned before fetchGameRates or displayRates run.
     */
    private lateinit var ratesContainer: LinearLayout
    lateinit var progressBar: ProgressBar
    /**
     * Holds the cards of the current render, in display order, so they can be animated.
     */
    private val rateRows = mutableListOf<View>()

    /**
     * Trims the value and adds a rupee sign, so " 250 " becomes "₹250".
     */
    override fun formatToolbarBalance(value: String) = "₹${value.trim()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.home_screen_bg))
        // setupUI comes first because fetchGameRates uses progressBar at once.
        setupUI()
        fetchGameRates()
    }

    private fun setupUI() {
        val inflater = LayoutInflater.from(this)
        val container = contentContainer ?: return
        container.removeAllViews()
        val pageView = inflater.inflate(R.layout.activity_game_rates, container, false)
        container.addView(pageView)

        ratesContainer = pageView.findViewById(R.id.ratesContainer)
        progressBar = pageView.findViewById(R.id.progressBar)
    }

    /**
     * The result is truncated, so 10dp at density 2.75 gives 27px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun fetchGameRates() {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getGameRates(emptyMap())
                val body = response.body()

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // Rates are shown only when the HTTP call succeeded and the body's success
                    // flag is true.
                    if (response.isSuccessful && body?.success == true) {
                        // Null data gives an empty list, which clears the page instead of showing
                        // the defaults.
                        val rates = body.data?.rates ?: emptyList()
                        displayRates(rates)
                    } else {
                        showToast(getString(R.string.toast_failed_load_rates))
                        displayDefaultRates()
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    showToast("Network error")
                    displayDefaultRates()
                }
            }
        }
    }

    fun displayDefaultRates() {
        // This is the fallback table; each card shows its bet and win as "10 - 95" and so on.
        val defaultRates = listOf(
            GameRateItem("Single", "10", "95", ""),
            GameRateItem("Jodi", "10", "950", ""),
            GameRateItem("Single Pana", "10", "1500", ""),
            GameRateItem("Double Pana", "10", "3000", ""),
            GameRateItem("Triple Pana", "10", "9000", ""),
            GameRateItem("Half Sangam", "10", "12000", ""),
            GameRateItem("Full Sangam", "10", "100000", "")
        )
        displayRates(defaultRates)
    }

    fun displayRates(rates: List<GameRateItem>) {
        ratesContainer.removeAllViews()
        // Both are cleared together so rateRows matches the cards now in the container.
        rateRows.clear()

        rates.forEach { rate ->
            val card = LayoutInflater.from(this).inflate(R.layout.item_game_rate_card, ratesContainer, false)
            card.findViewById<TextView>(R.id.tvGameName).text = displayNameForRate(rate.name)
            card.findViewById<TextView>(R.id.tvRateRange).text = "${rate.bet} - ${rate.win}"
            // Each card starts hidden and 16px lower, the start values that animateRateRows moves
            // from.
            card.alpha = 0f
            card.translationY = 16f
            ratesContainer.addView(card)
            rateRows.add(card)
        }
        animateRateRows()
    }

    private fun animateRateRows() {
        rateRows.forEachIndexed { index, row ->
            Handler(Looper.getMainLooper()).postDelayed({
                ObjectAnimator.ofFloat(row, "alpha", 0f, 1f).apply {
                    duration = 280
                    start()
                }
                ObjectAnimator.ofFloat(row, "translationY", 16f, 0f).apply {
                    duration = 280
                    interpolator = OvershootInterpolator(1.05f)
                    start()
                }
            }, (index * 50).toLong())
        }
    }

    private fun displayNameForRate(rateName: String): String {
        val k = rateName.lowercase().trim()
        return when {
            k.contains("single") && k.contains("digit") -> "Single"
            k.contains("jodi") -> "Jodi"
            k.contains("single") && (k.contains("pana") || k.contains("panna")) -> "Single Pana"
            k.contains("double") && (k.contains("pana") || k.contains("panna")) -> "Double Pana"
            k.contains("triple") && (k.contains("pana") || k.contains("panna")) -> "Triple Pana"
            k.contains("half") && k.contains("sangam") -> "Half Sangam"
            k.contains("full") && k.contains("sangam") -> "Full Sangam"
            else -> rateName.replaceFirstChar { ch -> ch.uppercaseChar() }
        }
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        // Each pull starts a new fetch, which redraws the whole list.
        fetchGameRates()
    }
}
