/*
 * Shows a notice board page that loads its content from the API when the page is created and again
 * on every pull-to-refresh. setupUI must run before fetchNoticeBoard, because it inflates the
 * layout into the base page's content container and binds the four lateinit views that the fetch
 * toggles. The request runs in lifecycleScope, and the returned noticeBoard HTML is rendered into
 * a card. Once a fetch finishes, the card and the empty view are never both visible.
 */
package com.gartadex.ui

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoticeBoardActivity : BasePageActivity() {

    lateinit var tvNoticeContent: TextView
    lateinit var progressBar: ProgressBar
    lateinit var emptyView: LinearLayout
    lateinit var noticeCard: View

    override val drawerMenuId = R.id.nav_notice
    override val bottomMenuId = R.id.bottom_home

    override fun pageTitleRes(): Int = R.string.nav_notice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
        fetchNoticeBoard()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchNoticeBoard()
    }

    private fun setupUI() {
        val container = contentContainer ?: return
        // Clearing the container first makes this layout its only child when the page is set up.
        container.removeAllViews()
        val containerView = LayoutInflater.from(this).inflate(R.layout.activity_notice_board, container, false)
        container.addView(containerView)

        tvNoticeContent = containerView.findViewById(R.id.tvNoticeContent)
        progressBar     = containerView.findViewById(R.id.progressBar)
        emptyView       = containerView.findViewById(R.id.emptyView)
        noticeCard      = containerView.findViewById(R.id.noticeCard)
    }

    private fun fetchNoticeBoard() {
        // Resetting to a loading state keeps a previous refresh's card or empty message from
        // showing while the new request runs.
        progressBar.visibility = View.VISIBLE
        noticeCard.visibility  = View.GONE
        emptyView.visibility   = View.GONE

        // Network call runs on IO; view updates switch back to Main
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val body = response.body()
                    // Content counts only when the HTTP call succeeded, the body parsed, and its
                    // own success flag is true.
                    if (response.isSuccessful && body != null && body.success) {
                        // A missing data object or noticeBoard becomes "", so it falls through to
                        // the empty state, as does whitespace-only text like "  ".
                        val board = body.data?.noticeBoard ?: ""
                        if (board.isNotBlank()) {
                            // API 24+ uses the flagged overload, and older versions use the
                            // deprecated one-argument form, which parses in the same legacy mode.
                            val rendered = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(board, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(board)
                            }
                            tvNoticeContent.text = rendered
                            tvNoticeContent.visibility = View.VISIBLE
                            noticeCard.visibility      = View.VISIBLE
                            emptyView.visibility       = View.GONE
                        } else {
                            noticeCard.visibility = View.GONE
                            emptyView.visibility  = View.VISIBLE
                        }
                    } else {
                        // The card was already hidden before the request, so only the empty view
                        // needs showing here.
                        emptyView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Any thrown exception, such as a network failure, clears the spinner and shows
                // the empty state along with a toast.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    emptyView.visibility   = View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notice))
                }
            }
        }
    }
}
