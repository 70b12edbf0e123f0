/*
 * Builds a wallet page inside the base page's content container: five action cards are inflated,
 * hidden, then animated in one after another, and tapping a card plays a press animation before
 * opening the matching activity. The wallet balance is requested over the network in onCreate and
 * on every onResume, and the result is handed to renderBalance or a toast on the main thread.
 * Delayed UI work goes through postDelayedSafe, which records each runnable in pendingRunnables so
 * that onDestroy can remove any that have not run yet. isNavigating blocks repeat taps until
 * onResume clears it.
 */
package com.gartadex.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletActivity : BasePageActivity() {
    private lateinit var prefManager:    PrefManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds runnables posted by postDelayedSafe until they run or onDestroy removes them. It is
     * only touched on the main thread.
     */
    private val pendingRunnables = mutableListOf<Runnable>()

    private lateinit var cardAddFunds: CardView
    private lateinit var cardWithdrawFunds: CardView
    private lateinit var cardBankDetails: CardView
    private lateinit var cardAddHistory: CardView
    private lateinit var cardWithdrawHistory: CardView

    /**
     * Set by the first card tap. It is cleared in onResume, or when startActivity throws. While it
     * is true, further taps are ignored.
     */
    private var isNavigating = false
    private var cardAnimJob: Job? = null     // card animation launched after inflation


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before fetchBalance, which reads the stored mobile number from it.
        prefManager    = PrefManager(this)
        // Assigns the lateinit card fields that animateCards and the click listeners read.
        setupWalletUI()

        fetchBalance()
        hideHistory()
    }

    override fun onResume() {
        super.onResume()

        // Re-enables card taps once a page opened from here returns. On first launch, onCreate and
        // onResume each call fetchBalance, so two requests are sent.
        isNavigating = false
        fetchBalance()
    }

    private fun hideHistory() {
        hideEmptyState()
        rvTransactions.visibility = View.GONE   // transaction list is not shown on this page
    }

    override val pageLayoutId: Int
        get() = R.layout.activity_page_template_wallet

    override fun pageTitleRes(): Int = R.string.toolbar_manage_funds

    override val drawerMenuId: Int = R.id.nav_wallet

    override val bottomMenuId: Int = R.id.bottom_wallet

    override fun configureToolbarForPage() {
        (toolbar.parent as? View)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.primary))
        applyDrawerIconColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Only trims the value; no further formatting is applied on this page.
     */
    override fun formatToolbarBalance(value: String): String = value.trim()

    private fun setupWalletUI() {
        val container = contentContainer ?: return

        // Clears whatever the template placed in the container, so only the wallet card view
        // remains.
        container.removeAllViews()
        val walletView = LayoutInflater.from(this)
            .inflate(R.layout.view_wallet_actions, container, false)
        container.addView(walletView)

        cardAddFunds = walletView.findViewById(R.id.cardAddFunds)
        cardWithdrawFunds = walletView.findViewById(R.id.cardWithdrawFunds)
        cardAddHistory = walletView.findViewById(R.id.cardAddHistory)
        cardWithdrawHistory = walletView.findViewById(R.id.cardWithdrawHistory)
        cardBankDetails = walletView.findViewById(R.id.cardBankDetails)

        // These start values equal the from-values in animateCardIn, so the cards do not jump when
        // their animation begins.
        listOf(cardAddFunds, cardWithdrawFunds, cardBankDetails, cardAddHistory, cardWithdrawHistory).forEach { card ->
            card.alpha = 0f
            card.scaleX = 0.8f
            card.scaleY = 0.8f
            card.translationY = 40f
        }
        // cardAnimJob cancelled synchronously in onDestroy (before Handler cleanup).
        cardAnimJob = lifecycleScope.launch { 
            delay(150)
            if (!isFinishing && !isDestroyed) animateCards() 
        }

        // Every card goes through openPageWithAnimation and passes the tapped view, so the press
        // animation plays on that card.
        cardAddFunds.setOnClickListener { openPageWithAnimation(it, AddFundsActivity::class.java) }
        cardAddHistory.setOnClickListener { openPageWithAnimation(it, AddFundsHistoryActivity::class.java) }
        cardWithdrawFunds.setOnClickListener { openPageWithAnimation(it, WithdrawFundsActivity::class.java) }
        cardWithdrawHistory.setOnClickListener { openPageWithAnimation(it, WithdrawHistoryActivity::class.java) }
        cardBankDetails.setOnClickListener { openPageWithAnimation(it, BankDetailsActivity::class.java) }
    }

    private fun fetchBalance() {
        // Without a stored mobile number no request is made, and the displayed balance stays as it
        // was.
        val mobile = prefManager.getMobile() ?: return

        // The call runs on IO. Results are switched to Main because renderBalance and showToast
        // touch the UI.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService
                    .getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body or a false success flag falls to the else branch. The server
                        // message is used when present, otherwise a fixed text. renderBalance may
                        // receive a null balance.
                        if (body?.success == true) {
                            renderBalance(body.data?.balance)
                        } else {
                            showToast(body?.message ?: "Could not fetch wallet")
                        }
                    } else {
                        showToast("Wallet fetch failed: ${response.message()}")
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request or response parsing ends here with one generic
                // message.
                withContext(Dispatchers.Main) {
                    showToast("Network error while fetching wallet balance")
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancel card animation. The coroutine also guards on isFinishing
        cardAnimJob?.cancel()
        cardAnimJob = null

        // Drops card animations and navigation runs that have not fired yet, so they never execute
        // after destruction.
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()

        super.onDestroy()
    }

    private fun animateCardIn(view: View) {
        // Moves the card from its hidden start state to its resting state over 350 ms. The 1.2
        // overshoot carries the scale briefly past 1 before settling.
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f)
        val translateY = ObjectAnimator.ofFloat(view, "translationY", 40f, 0f)

        AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                scaleX, scaleY, translateY)
            duration = 350
            interpolator = OvershootInterpolator(1.2f)
            start()
        }
    }

    private fun animateCards() {
        // Each card is delayed by index times 80 ms. Index 0 starts at once and index 4 after 320
        // ms, so the last card begins about 470 ms after setup, counting the first 150 ms wait.
        val cards = arrayOf(cardAddFunds, cardWithdrawFunds, cardBankDetails, cardAddHistory, cardWithdrawHistory)
        cards.forEachIndexed { index, view ->
            val delay = (index * 80).toLong()
            postDelayedSafe(delay) { animateCardIn(view) }
        }
    }

    /**
     * Shrinks the card to 95% over 100 ms, then springs back over 100 ms, for 200 ms in total.
     * Navigation fires at 150 ms, during the spring-back.
     */
    private fun animateClick(view: View) {
        val scaleDown = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f)
            )
            duration = 100
        }
        val scaleUp = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f)
            )
            duration = 100
            interpolator = OvershootInterpolator(2f)
        }
        AnimatorSet().apply {
            playSequentially(scaleDown, scaleUp)
            start()
        }
    }

    private fun openPageWithAnimation(view: View, target: Class<*>) {
        // These checks run before anything is posted, so a second tap inside the 150 ms window
        // schedules nothing.
        if (isNavigating || isFinishing || isDestroyed) return
        isNavigating = true                          // prevent double-tap
        animateClick(view)                           // visual feedback on the card
        // The 150 ms delay lets most of the press animation show before the new activity starts.
        postDelayedSafe(150) {
            if (!isFinishing && !isDestroyed) {
                try {
                    startActivity(Intent(this, target))
                } catch (e: Exception) {
                    // Reset flag and inform user.
                    isNavigating = false
                    showToast("Could not open screen. Please try again.")
                    Log.e("WalletActivity", "Navigation failed: ${target.simpleName}", e)
                }
            }
            // Note: isNavigating stays true after a successful start.
            // It resets in onResume() when this activity returns.
        }
    }

    private fun postDelayedSafe(delay: Long, block: () -> Unit) {
        // Safe staged wrapper; cancels on destroy and guards lifecycle on execution.
        val runnable = object : Runnable {
            override fun run() {
                pendingRunnables.remove(this)
                // The check at run time covers a runnable firing after finish() but before
                // onDestroy has removed it.
                if (!isFinishing && !isDestroyed) block()
            }
        }
        pendingRunnables.add(runnable)
        mainHandler.postDelayed(runnable, delay)
    }
}
