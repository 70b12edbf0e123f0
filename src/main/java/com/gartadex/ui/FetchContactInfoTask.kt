package com.gartadex.ui

import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fetches the contact/notice info, applies it to the UI on the main thread when successful,
 * and re-schedules itself after 1.5 s when there are retries left.
 */
internal class FetchContactInfoTask(
    private val retryCount: Int,
    private val maxRetries: Int,
    private val activity: HomeActivity,
) {
    suspend fun run() {
        try {
            val response = RetrofitClient.apiService.getContact(emptyMap())
            // Requires both an HTTP success and the body's success flag. A 2xx with success false
            // or a null body retries.
            if (response.isSuccessful && response.body()?.success == true) {
                withContext(Dispatchers.Main) { ContactInfoApply(response, activity).run() }
            } else if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { ContactRetryFirst(activity, retryCount).run() }
            }
        } catch (e: Exception) {
            // Any exception retries under the same limit. Once retryCount reaches maxRetries, the
            // failure is dropped without notice.
            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { ContactRetrySecond(activity, retryCount).run() }
            }
        }
    }
}
