/*
 * Loads the logged-in user's wallet history from the server and passes the returned items to
 * renderTransactions. A fetch runs once when the page is created and again on each
 * pull-to-refresh. Both paths go through fetchPassbook, which does the network call on the IO
 * dispatcher and switches back to the main thread before touching the UI.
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

/** Every wallet transaction of the user, deposits, withdrawals, bids and winnings alike. */
class PassbookActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override fun pageTitleRes(): Int = R.string.passbook_title
    override val drawerMenuId: Int = R.id.nav_passbook
    override val bottomMenuId: Int = R.id.bottom_passbook

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        fetchPassbook()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchPassbook()
    }

    private fun fetchPassbook() {
        // Without a saved mobile number no request is made, and the page keeps whatever it already
        // shows.
        val mobile = prefManager.getMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletHistory(
                    mapOf("mobile" to mobile, "limit" to 100)
                )
                withContext(Dispatchers.Main) {
                    // A page is drawn only when the HTTP call succeeded and the body's own success
                    // flag is true; otherwise the server's message is shown, or the generic
                    // failure text if there is none.
                    if (response.isSuccessful && response.body()?.success == true) {
                        renderTransactions(response.body()?.data?.items)
                    } else {
                        showToast(response.body()?.message ?: getString(R.string.passbook_load_failed))
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a network or parsing failure, ends in the same generic
                // failure toast.
                withContext(Dispatchers.Main) { showToast(getString(R.string.passbook_load_failed)) }
            }
        }
    }
}
