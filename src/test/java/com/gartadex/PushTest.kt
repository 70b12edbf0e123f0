/*
 * Drives the push service directly under Robolectric. Each test builds a data message, hands it to
 * onMessageReceived, reads back what the shadow NotificationManager posted, and then fires the
 * notification's content intent to see which screen it starts. The service and notification
 * manager are built once per test instance and shared by the helpers. deliver clears earlier
 * notifications first, so each call sees only its own post. The token test goes on through the
 * launcher, the sign-up screen and the login form against the stub server, to check that the
 * stored token reaches the server with the login.
 */
package com.gartadex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.gartadex.services.MyFirebaseMessagingService
import com.gartadex.stubs.StubServer
import com.gartadex.ui.HomeActivity
import com.gartadex.ui.LoginActivity
import com.gartadex.ui.Mode
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Push messages handed to MyFirebaseMessagingService as the system would, and the token it keeps for login. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The Robolectric application. shadowOf(app) records the activities started by notification
     * taps, which tap then reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Created through Robolectric's service controller so that onCreate has run before the message
     * and token callbacks are called directly.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Resets the stub server and starts Firebase for this application before each test.
     */
    @Before
    fun setUp() = TestEnv.setUp()

    /** Delivers a data message and returns what it posted (null if nothing); the clock moves on so ids differ. */
    private fun deliver(vararg data: Pair<String, String>): Notification? {
        // Cleared first so that singleOrNull below sees only this call's notification. Two posts
        // from one message would also give null, the same as no post.
        nm.cancelAll()
        // Called as the system would for a data message: the pairs become the message's data map,
        // and no notification payload is set.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        // Runs the main looper's due work and steps its clock by 1 ms, so two deliveries in one
        // test never happen at the same clock time.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        return shadowOf(nm).allNotifications.singleOrNull()
    }

    /**
     * toString on a missing title gives the text "null", not a Kotlin null, so a lost title fails
     * the comparison instead of throwing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Taps the notification and returns the screen it started. */
    private fun tap(n: Notification): Intent {
        // Sends the content PendingIntent. nextStartedActivity then returns the started intent and
        // removes it from the application's queue.
        n.contentIntent.send()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun messageWithTitleAndBodyShowsGeneralNotificationOpeningHome() {
        // The two messages use different body keys: the first sends "body", the second only
        // "message". Both texts must appear.
        val first = deliver("title" to "Holiday", "body" to "Markets closed today")!!
        val second = deliver("title" to "Offer", "message" to "Bonus on deposits")!!
        // General messages go to the general channel, and that channel must also exist on the
        // manager.
        assertEquals("ReddyMatka_notifications", first.channelId)
        assertTrue(nm.getNotificationChannel("ReddyMatka_notifications") != null)
        // A general title gets a loudspeaker emoji in front; the body stays as sent.
        assertEquals("📢 Holiday", first.title)
        assertEquals("Markets closed today", first.text)
        assertEquals("Bonus on deposits", second.text)
        // Each notification opens Home, even after the other one was tapped.
        for (n in listOf(second, first)) {
            // Tapped in reverse order, so the older notification's intent is tested after the
            // newer one has already fired.
            val home = tap(n)
            assertEquals(HomeActivity::class.java.name, home.component!!.className)
            // The bitwise and is non-zero only when FLAG_ACTIVITY_CLEAR_TOP is set on the Home
            // intent.
            assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        }
    }

    @Test
    fun resultMessageShowsResultCardAndEmptyMessageShowsNothing() {
        // A full_result key makes this a result message. It goes to the results channel and gets a
        // target emoji title. Its text is rebuilt as a session line, so "open" becomes "🟢 OPEN
        // Session", with the result framed by sparkles instead of the sent body.
        val full = deliver("title" to "Result: KALYAN", "body" to "KALYAN", "full_result" to "123-69-450", "session" to "open")!!
        assertEquals("reddymatka_results", full.channelId)
        assertEquals("🎯 Result: KALYAN", full.title)
        assertTrue(full.text, full.text.startsWith("🟢 OPEN Session") && "✨ 123-69-450 ✨" in full.text)
        // A tap on a result notification carries from_notification=true.
        assertTrue(tap(full).getBooleanExtra("from_notification", false))
        // Without full_result, type=result with the four parts builds the result in the order open
        // panna, open digit, close digit, close panna. So 123, 6, 9 and 450 give 123-6-9-450, and
        // session "Close" shows as CLOSE with the red marker.
        val parts = deliver("title" to "KALYAN", "body" to "declared", "type" to "result", "session" to "Close",
            "open_panna" to "123", "open_digit" to "6", "close_digit" to "9", "close_panna" to "450")!!
        assertTrue(parts.text, parts.text.startsWith("🔴 CLOSE Session") && "✨ 123-6-9-450 ✨" in parts.text)
        // A body alone, with no title or type, is still routed to the results channel.
        val fromBody = deliver("body" to "Result Announced")!!
        assertEquals("reddymatka_results", fromBody.channelId)
        // An empty title and an empty body post nothing, so deliver returns null.
        assertEquals(null, deliver("title" to "", "body" to ""))
    }

    @Test
    fun newTokenIsSavedAndSentByNextLogin() {
        // The user gets a password so that the login form takes the password step.
        StubServer.addUser("9876543210", password = "1234")
        // The token is stored in the app's prefs under firebase_token before any login exists.
        service.onNewToken("token-42")
        assertEquals("token-42", app.getSharedPreferences("reddymatka_prefs", Context.MODE_PRIVATE).getString("firebase_token", null))
        // On a fresh install the launcher opens sign-up, whose login link leads to the login
        // screen.
        val signup = TestEnv.launch()
        signup.findViewById<android.view.View>(R.id.tvLogin).performClick()
        val login = TestEnv.follow(signup) as LoginActivity
        login.findViewById<EditText>(R.id.etMobile).setText("9876543210")
        // The first press checks the number. The form switches to LOGIN mode once the server knows
        // it.
        login.btnAction.performClick()
        TestEnv.waitFor { login.mode == Mode.LOGIN }
        login.etPassword.setText("1234")
        login.btnAction.performClick()
        TestEnv.waitFor { login.isFinishing }
        // Checked only after login has finished, so the stub user's token shows that the login
        // request carried the saved token.
        assertEquals("token-42", StubServer.users.getValue("9876543210").firebaseToken)
    }
}
