/*
 * Shows the user's deposit history. On creation it reads the stored mobile number and requests up
 * to 100 wallet entries off the main thread. Back on the main thread it keeps only successful
 * deposits and passes them to renderTransactions, together with the deposit empty-state title,
 * subtitle and icon. A failed request or a false success flag from the server ends in a toast
 * instead.
 */
package com.gartadex.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import com.gartadex.network.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class AddFundsHistoryActivity : BasePageActivity() {

    override val drawerMenuId = R.id.nav_wallet
    override val bottomMenuId = R.id.bottom_wallet

    private lateinit var prefManager: PrefManager

    override fun initialBottomSelection(): Int? = null

    override fun pageTitleRes(): Int = R.string.funds_menu_deposit_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile the method returns silently: no request, no list and no toast.
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletHistory(
                    mapOf("mobile" to mobile, "limit" to 100)
                )
                withContext(Dispatchers.Main) {
                    // Both the HTTP status and the body's success flag must pass. On an HTTP error
                    // body() is null, so the generic message is shown.
                    if (response.isSuccessful && response.body()?.success == true) {
                        renderTransactions(
                            filterDeposits(response.body()?.data?.items),
                            getString(R.string.empty_state_deposit_title),
                            getString(R.string.empty_state_deposit_subtitle),
                            R.drawable.ic_nav_wallet
                        )
                    } else {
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

    private fun filterDeposits(list: List<Transaction>?): List<Transaction> {
        if (list.isNullOrEmpty()) {
            return emptyList()
        }
        val results = mutableListOf<Transaction>()
        list.forEach { transaction ->
            val mode = transaction.mode?.lowercase(Locale.getDefault()) ?: ""
            val status = transaction.status?.lowercase(Locale.getDefault()) ?: ""
            if (mode == "deposit" && status == "success") {
                results += transaction
            }
        }
        return results
    }
}
