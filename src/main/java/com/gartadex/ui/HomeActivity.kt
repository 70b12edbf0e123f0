package com.gartadex.ui

import androidx.lifecycle.lifecycleScope
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starting at 0 with maxRetries 3 allows four requests, 1.5 s apart. Both failed responses and
 * exceptions retry, and onDone runs after the last one.
 */
fun HomeActivity.fetchWallet(mobile: String, retryCount: Int, maxRetries: Int, onDone: () -> Unit) {
    lifecycleScope.launch {
        try {
            val res = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
            if (res.isSuccessful && res.body()?.success == true) {
                // success == true already proved body() non-null here.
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
