/*
 * Receives push messages, merges their notification and data payloads into a title, body and type,
 * and sends each one down one of two posting paths: a plain notification or a boxed game-result
 * card. Both paths build a tap intent to HomeActivity and register the two channels before
 * posting. Both also use the current time as the pending-intent request code and as the
 * notification id. The companion helpers hold no state and are shared by both paths, and a new
 * messaging token is only saved to private preferences.
 */
package com.gartadex.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import app.compat.BigTextStyle
import app.compat.NotificationBuilderCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.gartadex.R
import com.gartadex.ui.HomeActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Returns the first run of digits inside parentheses, with spaces allowed inside them, or
         * "?" when there is none. For example, "Open ( 45 ) declared" gives "45", "Close 45" gives
         * "?", and "(1) (2)" gives "1".
         */
        fun extractParenthesizedNumber(body: String): String {
            val regex = Regex("""\(\s*(\d+)\s*\)""")
            val match = regex.find(body)
            return match?.groupValues?.get(1) ?: "?"
        }

        /**
         * Registers the general and result channels whose ids the two posting methods use. Below
         * API 26 it does nothing, and the builder's channel id has no effect there. Calling it
         * before every post is harmless, because re-creating an existing channel only updates its
         * name and description.
         */
        fun createNotificationChannels(notificationManager: NotificationManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Default notification channel
                val defaultChannel = NotificationChannel(
                    "ReddyMatka_notifications",
                    "Reddy Matka Notifications",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "General notifications and updates"
                    enableLights(true)
                    lightColor = Color.parseColor("#6366F1")
                    enableVibration(true)
                }
                notificationManager.createNotificationChannel(defaultChannel)

                // Result notifications channel
                val resultChannel = NotificationChannel(
                    "reddymatka_results",
                    "Game Results",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Game result announcements"
                    enableLights(true)
                    lightColor = Color.parseColor("#10B981")
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 300, 200, 300)
                }
                notificationManager.createNotificationChannel(resultChannel)
            }
        }
    }

    /**
     * Later sources override earlier ones: first the defaults, then the notification payload, then
     * the data keys. Nothing is posted only when both title and body end up empty, which takes an
     * explicitly empty title from a payload.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCMService", "From: ${remoteMessage.from}")

        val data = mutableMapOf<String, String>()
        
        // Default values
        var title = "Reddy Matka"
        var body = ""
        var msgType = "general"
        
        // Get notification data if available
        remoteMessage.notification?.let { notification ->
            title = notification.title ?: title
            body = notification.body ?: body
        }
        
        // Get data payload if available
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("FCMService", "Message data payload: ${remoteMessage.data}")
            remoteMessage.data["title"]?.let { title = it }
            // let returns Unit, which is never null, so "message" is read only when "body" is
            // absent. A payload with message="Hi" and no body gives "Hi", while body="" blocks the
            // fallback and leaves the body empty.
            remoteMessage.data["body"]?.let { body = it } ?: remoteMessage.data["message"]?.let { body = it }
            remoteMessage.data["type"]?.let { msgType = it }
            
            // Copy data for later use
            remoteMessage.data.forEach { (key, value) ->
                data[key] = value
            }
        }
        
        // Use the extracted values for the notification
        if (body.isNotEmpty() || title.isNotEmpty()) {
            // Result notifications get a formatted result card
            val isResultNotification = title.startsWith("Result", ignoreCase = true) || 
                                     body.startsWith("Result Announced", ignoreCase = true) ||
                                     msgType == "result"
            
            // Any one test is enough. A title "RESULT - Morning" or a body "result announced ..."
            // matches regardless of case, but the type must equal "result" exactly. Without a data
            // payload the map stays empty, so the result path formats from the body text alone.
            if (isResultNotification) {
                showGameResultNotification(title, body, data)
            } else {
                showSimpleNotification(title, body)
            }
        }
    }

    /**
     * Posts to the general channel, with a prefixed title and the body shown both collapsed and
     * expanded. Its intent carries no extras, unlike the result path.
     */
    private fun showSimpleNotification(title: String, body: String) {
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The clock-based request code keeps each one-shot pending intent separate from earlier
        // ones. An explicit mutability flag is required when targeting API 31 and up.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "ReddyMatka_notifications"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // Large icon
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        
        val notificationBuilder = NotificationBuilderCompat(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("📢 $title")
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setNumber(1)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1"))
            .setStyle(BigTextStyle()
                .bigText(body)
                .setBigContentTitle("📢 $title")
                .setSummaryText("Reddy Matka"))
            .setGroup("msg")
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannels(notificationManager)

        // The truncated clock value is also the id, so messages posted at different milliseconds
        // stack up instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
    
    /**
     * Formats the body by the first rule that applies: structured fields from the data map, then a
     * body starting with "Open" or "Close" whose number in parentheses is pulled out, and
     * otherwise the body unchanged.
     */
    private fun showGameResultNotification(title: String, body: String, data: Map<String, String>) {
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Set only on this path; the plain path's intent has no extras.
            putExtra("from_notification", true)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "reddymatka_results"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // Large icon for result
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        
        // Extract result details from data payload
        val fullResult = data["full_result"] ?: ""
        // Missing keys become empty strings, so an empty value is the only test for an absent
        // field below.
        val openDigit = data["open_digit"] ?: ""
        val closeDigit = data["close_digit"] ?: ""
        val openPanna = data["open_panna"] ?: ""
        val closePanna = data["close_panna"] ?: ""
        val session = data["session"] ?: ""
        
        // Format body for display
        val formattedBody = if (fullResult.isNotEmpty() || openDigit.isNotEmpty() || closeDigit.isNotEmpty()) {
            // Reached only when full_result, open_digit or close_digit is set; pannas alone fall
            // through to parsing the body text. "Open" is matched in any case, and any other
            // session, even an empty one, shows CLOSE.
            val sessionEmoji = if (session.contains("Open", ignoreCase = true)) "🟢" else "🔴"
            val sessionText = if (session.contains("Open", ignoreCase = true)) "OPEN" else "CLOSE"
            
            buildString {
                append("$sessionEmoji $sessionText Session\n\n")
                append("┏━━━━━━━━━━━━━━━━━━┓\n")
                // full_result takes priority. Otherwise the fields that are present are joined
                // with dashes in the order open panna, open digit, close digit, close panna, so
                // open_panna 128 with open_digit 1 alone gives "128-1".
                if (fullResult.isNotEmpty()) {
                    append("┃    ✨ $fullResult ✨    ┃\n")
                } else {
                    // Try to construct from individual fields
                    val resultParts = mutableListOf<String>()
                    if (openPanna.isNotEmpty()) resultParts.add(openPanna)
                    if (openDigit.isNotEmpty()) resultParts.add(openDigit)
                    if (closeDigit.isNotEmpty()) resultParts.add(closeDigit)
                    if (closePanna.isNotEmpty()) resultParts.add(closePanna)
                    // Never empty here, because reaching this branch without full_result means
                    // open_digit or close_digit is set.
                    val constructedResult = resultParts.joinToString("-")
                    append("┃    ✨ $constructedResult ✨    ┃\n")
                }
                append("┗━━━━━━━━━━━━━━━━━━┛\n\n")
                append("📱 Tap to view details")
            }
        } else if (body.startsWith("Open", ignoreCase = true)) {
            // A body "Open Result (7)" shows 7 in the card; without a number in parentheses the
            // card shows "?".
            val num = extractParenthesizedNumber(body)
            "🟢 OPEN Session\n\n┏━━━━━━━━━━━━━━━━━━┓\n┃      ✨ $num ✨      ┃\n┗━━━━━━━━━━━━━━━━━━┛\n\n📱 Tap to view details"
        } else if (body.startsWith("Close", ignoreCase = true)) {
            val num = extractParenthesizedNumber(body)
            "🔴 CLOSE Session\n\n┏━━━━━━━━━━━━━━━━━━┓\n┃      ✨ $num ✨      ┃\n┗━━━━━━━━━━━━━━━━━━┛\n\n📱 Tap to view details"
        } else {
            // Bodies such as "Result Announced for ..." that come without structured fields are
            // shown as sent.
            body
        }

        // Unlike the plain path, this one shows the post time, uses a different group key and is
        // marked local-only, so it is not bridged to other devices such as wearables.
        val notificationBuilder = NotificationBuilderCompat(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle("🎯 $title")
            .setContentText(formattedBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setNumber(1)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#6366F1"))
            .setShowWhen(true)
            .setLocalOnly(true)
            .setStyle(BigTextStyle()
                .bigText(formattedBody)
                .setBigContentTitle("🎯 $title")
                .setSummaryText("Game Result"))
            .setGroup("event")
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannels(notificationManager)

        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

    /**
     * Only stores the token under "firebase_token" in private preferences; nothing here sends it
     * anywhere.
     */
    override fun onNewToken(token: String) {
        Log.d("FCMService", "New FCM token received")
        val prefs = getSharedPreferences("reddymatka_prefs", MODE_PRIVATE)
        prefs.edit().putString("firebase_token", token).apply()
    }
}
