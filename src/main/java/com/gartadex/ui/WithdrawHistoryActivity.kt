/*
 * Loads the user's withdrawal history once when the page is created and passes it to the base
 * page's transaction renderer. The network call runs on the IO dispatcher, and every toast and
 * render switches back to the main thread.
 */
package com.gartadex.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WithdrawHistoryActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override fun pageTitleRes(): Int = R.string.funds_menu_withdraw_history
    override val drawerMenuId: Int = R.id.nav_wallet
    override val bottomMenuId: Int = R.id.bottom_wallet
    override fun initialBottomSelection(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before fetchHistory, since reading the lateinit field earlier would throw.
        prefManager = PrefManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile number, no request is made and no toast is shown.
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWithdrawalHistory(
                    mapOf("mobile" to mobile, "limit" to 100)
                )
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Rendering needs both an HTTP success and a true success flag in the
                        // body; a missing item list is rendered as empty.
                        if (body?.success == true) {
                            val items = body.data?.items ?: emptyList()
                            renderTransactions(
                                items,
                                getString(R.string.empty_state_withdraw_title),
                                getString(R.string.empty_state_withdraw_subtitle),
                                R.drawable.ic_nav_wallet
                            )
                        } else {
                            showToast(response.body()?.message ?: "Unable to load history")
                        }
                    } else {
                        // For a failed HTTP status, Retrofit gives a null body, so the fallback
                        // text is shown.
                        showToast(response.body()?.message ?: "Unable to load history")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast("Network error while loading history")
                }
            }
        }
    }
}
