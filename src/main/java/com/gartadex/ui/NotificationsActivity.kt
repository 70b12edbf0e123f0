/*
 * Fetches and shows the user's notifications inside the content container supplied by
 * BasePageActivity. onCreate inflates the layout and wires the adapter in setupUI, then calls
 * fetchNotifications. That call reads the stored user id and last seen id from PrefManager on the
 * IO dispatcher, posts them to the API, and switches to the main thread to toggle the spinner,
 * list and empty view. A pull-to-refresh repeats the same fetch. setupUI must run first, because
 * fetchNotifications touches the lateinit views it assigns.
 */
package com.gartadex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.R
import com.gartadex.network.NotificationItem
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.background.PrefManager

class NotificationsActivity : BasePageActivity() {

    override val drawerMenuId: Int = R.id.nav_home
    override val bottomMenuId: Int = R.id.bottom_home

    override fun pageTitleRes(): Int = R.string.nav_notification

    private lateinit var rvNotifications: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: View
    private lateinit var adapter: NotificationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUI()
        fetchNotifications()
    }

    private fun setupUI() {
        // If the base page offers no container, nothing is inflated and the lateinit views stay
        // unassigned.
        val container = contentContainer ?: return
        // Clears whatever the container already holds, so only this page's layout is shown.
        container.removeAllViews()

        // Inflating with attachToRoot false and then calling addView lets the container's layout
        // params apply to the added view.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_notifications, container, false)
        container.addView(view)

        rvNotifications = view.findViewById(R.id.rvNotifications)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)

        adapter = NotificationsAdapter()
        rvNotifications.layoutManager = LinearLayoutManager(this)
        rvNotifications.adapter = adapter
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchNotifications()
    }

    private fun fetchNotifications() {
        // Every fetch, including a refresh, starts from the loading state with both the list and
        // the empty view hidden.
        progressBar.visibility = View.VISIBLE
        rvNotifications.visibility = View.GONE
        emptyView.visibility = View.GONE

        // The prefs read and the network call run off the main thread; lifecycleScope cancels the
        // job when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val prefManager = PrefManager(this@NotificationsActivity)
                // 0 is the default when no id has been saved yet.
                val lastSeenId = prefManager.prefs.getInt("last_seen_notification_id", 0)

                // A missing user id is sent as "0"; both values go out as strings in the map.
                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to prefManager.prefs.getInt("user_id", 0).toString(),
                        "last_seen_id" to lastSeenId.toString()
                    )
                )
                // All view changes are made back on the main thread.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // Success needs both an HTTP success status and a body whose success flag is
                    // true; a null body or null flag takes the else branch.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val list = response.body()?.data?.notifications ?: emptyList()
                        // With 12 stored and a server maxId of 15, 15 is saved; a maxId of 10, or
                        // a missing one read as 0, leaves 12 in place.
                        val newMaxId = response.body()?.data?.maxId ?: 0
                        // Store the highest notification id seen so far
                        if (newMaxId > lastSeenId) {
                            prefManager.prefs.edit().putInt("last_seen_notification_id", newMaxId).apply()
                        }
                        if (list.isNotEmpty()) {
                            adapter.updateNotifications(list)
                            rvNotifications.visibility = View.VISIBLE
                            emptyView.visibility = View.GONE
                        } else {
                            rvNotifications.visibility = View.GONE
                            emptyView.visibility = View.VISIBLE
                        }
                    } else {
                        // The list stays hidden from the reset above, and the adapter keeps
                        // whatever rows it held before.
                        emptyView.visibility = View.VISIBLE
                    }
                }

            } catch (e: Exception) {
                // Any exception from the prefs read or the request ends like an empty result, plus
                // a toast.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notifications))
                }
            }
        }
    }

    inner class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

        /**
         * Starts empty, so the list shows no rows until the first successful load.
         */
        private var notifications: List<NotificationItem> = emptyList()

        /**
         * Replaces the whole list, and notifyDataSetChanged rebinds every visible row.
         */
        fun updateNotifications(newList: List<NotificationItem>) {
            notifications = newList
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(notifications[position])
        }

        override fun getItemCount(): Int = notifications.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views are looked up once per holder and reused each time it is rebound.
             */
            private val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            private val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
            private val tvTime = view.findViewById<TextView>(R.id.tvTime)
            private val unreadIndicator = view.findViewById<View>(R.id.unreadIndicator)

            fun bind(item: NotificationItem) {
                tvTitle.text = item.title ?: "Notification"
                tvMessage.text = item.message ?: ""
                tvTime.text = item.createdAt ?: ""

                // A null isRead counts as unread. Both branches set the visibility because a
                // recycled holder keeps the previous row's state.
                if (item.isRead != true) {
                    unreadIndicator.visibility = View.VISIBLE
                } else {
                    unreadIndicator.visibility = View.GONE
                }
            }
        }
    }
}
