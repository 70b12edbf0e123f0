/*
 * Exercises the entry screens and Home end to end under Robolectric. Each test seeds the stub
 * server, usually opens the app through TestEnv.launch as the launcher would, types into fields
 * and clicks views by id. It then reads toasts, started intents, the stub server's users and the
 * app's shared preferences. Server answers arrive over HTTP on other threads, so those results are
 * awaited with TestEnv.waitFor, while local validation messages are read right after the click.
 * Started activities are consumed from the shadow's queue by follow and started, so opened peeks
 * first and then takes, leaving the queue empty for the next click.
 */
package com.gartadex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gartadex.stubs.StubServer
import com.gartadex.ui.HomeActivity
import com.gartadex.ui.LoginActivity
import com.gartadex.ui.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The start, sign-up, login and the home screen, each reached from the launcher, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StartHomeTest {
    private val mobile = "9876543210"

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * Defaults to the login prefs. settingsLoaded reads the separate settings store.
     */
    private fun prefs(name: String = "reddymatka_prefs") = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Only the latest toast is returned, so each check compares against the last message shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    private fun waitToast(text: String) = TestEnv.waitFor { toast() == text }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the next started intent off the queue, so a second call returns the one after it.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /** The screen [a] just opened: its class name, or for another app's screen its action and data. */
    private fun opened(a: Activity): String {
        // Peeks first so the intent is still queued for follow or started to take. Returns
        // "nothing" when no screen was started.
        val i = shadowOf(a).peekNextStartedActivity() ?: return "nothing"
        // An explicit intent is built into its activity and named by simple class. An implicit
        // one, such as a web or chat link, is taken off the queue with started and described by
        // its action and the peeked data.
        return if (i.component != null) TestEnv.follow(a).javaClass.simpleName else "${started(a)!!.action} ${i.dataString}"
    }

    /** The login screen, reached from the launcher's "log in" link. */
    private fun login(): LoginActivity {
        val signup = TestEnv.launch()
        signup.click(R.id.tvLogin)
        return TestEnv.follow(signup) as LoginActivity
    }

    private fun LoginActivity.check(number: String) {
        // Waits until the action button is enabled again, which these tests use as the sign that
        // the mobile check has answered.
        type(R.id.etMobile, number); click(R.id.btnAction)
        TestEnv.waitFor { btnAction.isEnabled }
    }

    /** A logged-in user's Home, from the launcher: KALYAN runs with its open result out, MILAN DAY is closed. */
    private fun home(notices: Int = 0): HomeActivity {
        // Seeds two markets. One runs from 12:00 AM to 11:59 PM, so it is open at almost any test
        // time. The other closes at 12:01 AM, so it is closed at nearly every time of day.
        StubServer.seed("""{"games": {"Market": [
            {"id": 7, "game_name": "KALYAN", "open_time": "12:00 AM", "close_time": "11:59 PM", "chart_url": "https://example.com/k"},
            {"id": 8, "game_name": "MILAN DAY", "open_time": "12:00 AM", "close_time": "12:01 AM"}]}}""")
        // Only the open half of the first market's result is set, so Home shows its close half as
        // stars: 145 and 0 give 145-0-***.
        StubServer.result("KALYAN", openPanna = "145", openDigit = "0")
        // A full result for the closed market, given positionally. Home shows it as 123-65-456:
        // the two digits 6 and 5 run together between the pannas.
        StubServer.result("MILAN DAY", "123", "6", "456", "5")
        // Logged in with a balance of 1000, which Home formats as ₹1,000.00.
        TestEnv.loginUser(mobile, 1000.0)
        repeat(notices) { StubServer.addNotice(mobile, "Notice $it", "Text $it") }
        // A logged-in launch passes straight on to Home, so the cast holds.
        return TestEnv.launch() as HomeActivity
    }

    private fun HomeActivity.row(name: String): View? {
        val rv = findViewById<RecyclerView>(R.id.rvGames)
        // A RecyclerView creates row views only in layout. The list is measured and laid out by
        // hand, tall enough for both rows, so childCount covers them.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        // Returns null until a row with that name is bound, which callers poll through waitFor.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.text(R.id.tvGameName) == name }
    }

    private fun settingsLoaded() {
        // The settings store gains last_fetch_time once the settings request is done. The short
        // sleep and extra idle then let the main thread catch up before callers rely on settings
        // such as the share link.
        TestEnv.waitFor { prefs("app_settings_prefs").contains("last_fetch_time") }
        Thread.sleep(200); ShadowLooper.idleMainLooper()
    }

    @Test
    fun startOpensSignUpForANewInstallAndHomeForALoggedInUser() {
        // With empty prefs the launcher screen stays up as sign-up. After loginUser it finishes
        // and hands over to Home.
        assertTrue(TestEnv.launch() is SignupActivity)
        TestEnv.loginUser(mobile)
        assertTrue(TestEnv.launch() is HomeActivity)
    }

    @Test
    fun signUpCreatesTheAccountAndOpensHome() {
        val a = TestEnv.launch()
        a.type(R.id.etName, "Ravi"); a.type(R.id.etMobile, "9000000001"); a.type(R.id.etPin, "4321")
        a.click(R.id.btnSignup)
        // Sign-up finishes itself on success, and the toast is read only after that.
        TestEnv.waitFor { a.isFinishing }
        assertEquals("Signup successful", toast())
        val user = StubServer.users.getValue("9000000001")
        // The PIN typed at sign-up is stored as the user's password.
        assertEquals("Ravi 4321", "${user.name} ${user.password}")
        val home = TestEnv.follow(a) as HomeActivity
        assertEquals("Welcome, Ravi", home.findViewById<TextView>(R.id.tvWelcome).text.toString())
        // A relaunch goes straight to Home, so sign-up stored the logged-in state.
        assertTrue(TestEnv.launch() is HomeActivity)
    }

    @Test
    fun signUpRefusesBadInputWithItsMessageAndSendsAnExistingMobileToLogin() {
        StubServer.addUser(mobile)
        val a = TestEnv.launch()
        // Each triple fails one local check: a one-letter name, a five-digit mobile, then a
        // two-character PIN. Their toasts are read at once because no request is made.
        val messages = listOf(Triple("R", mobile, "1234"), Triple("Ravi", "98765", "1234"), Triple("Ravi", "9000000001", "12")).map { (n, m, p) ->
            a.type(R.id.etName, n); a.type(R.id.etMobile, m); a.type(R.id.etPin, p); a.click(R.id.btnSignup)
            toast()
        }
        assertEquals(listOf("Enter valid name", "Mobile must be 10 digits", "PIN must be at least 4 characters"), messages)
        // Only the pre-added user exists, so none of the three attempts reached the server.
        assertEquals(1, StubServer.users.size)
        // Valid input with a registered mobile is refused by the server. Sign-up then finishes and
        // opens login.
        a.type(R.id.etName, "Ravi"); a.type(R.id.etMobile, mobile); a.type(R.id.etPin, "1234"); a.click(R.id.btnSignup)
        waitToast("Mobile number already registered")
        assertTrue(a.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test
    fun loginChecksTheMobileThenLogsInWithThePassword() {
        StubServer.addUser(mobile, 500.0, password = "1234", name = "Asha")
        val a = login()
        // A short number is refused locally, with wording different from sign-up's.
        a.type(R.id.etMobile, "98765"); a.click(R.id.btnAction)
        assertEquals("Mobile number must be 10 digits", toast())
        a.check(mobile)
        // A known, active mobile reveals the password section.
        assertTrue(a.passwordSection.isShown)
        a.type(R.id.etPassword, "9999"); a.click(R.id.btnAction)
        waitToast("Invalid password")
        a.type(R.id.etPassword, "1234"); a.click(R.id.btnAction)
        TestEnv.waitFor { a.isFinishing }
        val home = TestEnv.follow(a) as HomeActivity
        // The balance comes from a later request, so it is awaited. 500 shows as ₹500.00.
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvWalletBalance).text == "₹500.00" }
        assertEquals("Welcome, Asha", home.findViewById<TextView>(R.id.tvWelcome).text.toString())
        assertTrue(TestEnv.launch() is HomeActivity)
    }

    @Test
    fun loginSwitchesAnUnknownMobileToInlineSignUpAndRefusesAnInactiveAccountAndUnequalPins() {
        StubServer.addUser("9111111111", active = false)
        val a = login()
        // An inactive account is refused with a toast, and neither section opens.
        a.check("9111111111")
        assertEquals("Account inactive. Contact support.", toast())
        assertFalse(a.passwordSection.isShown || a.signupSection.isShown)
        // An unknown mobile turns the same form into an inline sign-up.
        a.check("9000000002")
        assertTrue(a.signupSection.isShown && !a.passwordSection.isShown)
        // Mismatched PINs are refused locally, and the stub then holds no such user.
        a.type(R.id.etName, "Meena"); a.type(R.id.etPin, "5678"); a.type(R.id.etPinConfirm, "5679"); a.click(R.id.btnAction)
        assertEquals("PINs do not match", toast())
        assertFalse("9000000002" in StubServer.users)
        a.type(R.id.etPinConfirm, "5678"); a.click(R.id.btnAction)
        TestEnv.waitFor { a.isFinishing }
        assertEquals("Meena", StubServer.users.getValue("9000000002").name)
        assertTrue(TestEnv.follow(a) is HomeActivity)
    }

    @Test
    fun forgotPasswordOpensWhatsAppToTheSupportNumber() {
        StubServer.addUser(mobile, name = "Asha")
        val a = login()
        a.check(mobile)
        // Reads the private supportWhatsApp field by reflection. The button is clicked only once
        // that field is no longer empty.
        TestEnv.waitFor { LoginActivity::class.java.getDeclaredField("supportWhatsApp").apply { isAccessible = true }.get(a) != "" }
        a.click(R.id.btnForgotPassword)
        // The notification-permission request may stand before it in the started list.
        var i: Intent? = null
        // Takes started intents one by one until a VIEW intent turns up.
        TestEnv.waitFor { i = started(a); i?.action == Intent.ACTION_VIEW }
        // The link's text parameter carries the logged-in number and name, URL-encoded.
        assertEquals("https://wa.me/10000000000?text=Number%3A+9876543210%0AName%3A+Asha%0AI+forgot+my+password", i!!.dataString)
    }

    @Test
    fun homeShowsTheUserWalletGamesNoticeAndBadgeAndRefreshes() {
        val home = home(notices = 2)
        // Matches the first market only once its result text is bound, so waitFor keeps polling
        // past an earlier, empty bind.
        val kalyan = { home.row("KALYAN")?.takeIf { it.text(R.id.tvResultSummary) == "145-0-***" } }
        TestEnv.waitFor { kalyan() != null && home.row("MILAN DAY") != null }
        assertEquals("Welcome, Test User", home.findViewById<TextView>(R.id.tvWelcome).text.toString())
        // The all-day market shows its times and reads as running.
        assertEquals("12:00 AM 11:59 PM Market is running", kalyan()!!.run { "${text(R.id.tvOpenTime)} ${text(R.id.tvCloseTime)} ${text(R.id.tvStatus)}" })
        assertEquals("123-65-456 Market closed", home.row("MILAN DAY")!!.run { "${text(R.id.tvResultSummary)} ${text(R.id.tvStatus)}" })
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvWalletBalance).text == "₹1,000.00" }
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvNotificationBadge).text == "2" }
        // The announcement text comes from the stub server's seeded settings.
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvAnnouncement).text == "Welcome. Results are declared at the close time." }

        // The balance change is made on the server side only; Home shows it only after the
        // refresh.
        StubServer.users.getValue(mobile).balance = 1500.0
        // Adds the close half. Close panna 236 and close digit 1 join open digit 0 as 01, giving
        // 145-01-236, and the market now reads closed.
        StubServer.result("KALYAN", "145", "0", "236", "1")
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome)
        swipe.isRefreshing = true // a pull sets refreshing and tells the listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Home must clear the refreshing flag once the reload has shown the new balance.
        TestEnv.waitFor { !swipe.isRefreshing && home.findViewById<TextView>(R.id.tvWalletBalance).text == "₹1,500.00" }
        TestEnv.waitFor { home.row("KALYAN")!!.run { text(R.id.tvResultSummary) == "145-01-236" && text(R.id.tvStatus) == "Market closed" } }
    }

    @Test
    fun homeActionsOpenTheHubStarlineGaliSupportShareThenBackAsksAndLogoutEnds() {
        val home = home()
        TestEnv.waitFor { home.row("KALYAN")?.text(R.id.tvResultSummary) == "145-0-***" }
        // The running market's play button opens the game hub with its id, name, times and a
        // close-session-only flag.
        home.row("KALYAN")!!.findViewById<View>(R.id.gameActionBtn).performClick()
        val hub = started(home)!!
        // The flag is true here: the open result is already declared and the market is still
        // running.
        assertEquals("GamePlayActivity 7 KALYAN 12:00 AM 11:59 PM true", hub.run {
            "${component!!.shortClassName.substringAfterLast('.')} ${getIntExtra("game_id", 0)} ${getStringExtra("game_name")} " +
                "${getStringExtra("open_time")} ${getStringExtra("close_time")} ${getBooleanExtra("close_session_only", false)}"
        })
        home.click(R.id.btnMainStarline); assertEquals("StarlineActivity", opened(home))
        home.click(R.id.btnMainJackpot); assertEquals("MainGaliDisawarActivity", opened(home))
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvAnnouncement).text.isNotEmpty() }
        home.click(R.id.btnHomeWhatsapp)
        // The chat button opens a VIEW link to the support number with a fixed help message.
        assertEquals("android.intent.action.VIEW https://wa.me/10000000000?text=Hello, I need help with the app", opened(home))
        // Share reads the share link from loaded settings, so those are awaited first.
        settingsLoaded()
        home.click(R.id.drawerRowShare)
        // Share is wrapped in a chooser. The inner SEND intent sits in EXTRA_INTENT, and its text
        // ends with the share link.
        val share = started(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.action == Intent.ACTION_SEND && share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://example.com/app"))

        // Back shows an exit dialog instead of finishing Home.
        home.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        assertTrue(exit.isShowing && !home.isFinishing)
        // A depth-first search of the dialog's views for a TextView with exactly this text.
        fun View.find(text: String): View? = if (this is TextView && this.text == text) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }
        // Choosing to stay dismisses the dialog and leaves Home running.
        exit.window!!.decorView.find("No, Stay")!!.performClick()
        assertFalse(exit.isShowing || home.isFinishing)

        home.click(R.id.drawerRowLogout)
        // Logout finishes Home and empties the login prefs entirely.
        assertTrue(home.isFinishing && prefs().all.isEmpty())
        assertEquals("LoginActivity", opened(home))
        // With the prefs empty, a relaunch starts at sign-up again.
        assertTrue(TestEnv.launch() is SignupActivity)
    }

    @Test
    fun aClosedGameIsRefusedAndShareWithoutALinkIsRefused() {
        // With an empty share link in settings, Share shows a toast and starts nothing.
        StubServer.seed("""{"settings": {"share_link": ""}}""")
        val home = home()
        TestEnv.waitFor { home.row("MILAN DAY") != null }
        // The play button on the closed market is refused with a toast.
        home.row("MILAN DAY")!!.findViewById<View>(R.id.gameActionBtn).performClick()
        assertEquals("This market is closed now", toast())
        settingsLoaded()
        home.click(R.id.drawerRowShare)
        assertEquals("The share link is not available yet", toast())
        assertNull(started(home))
    }

    @Test
    fun drawerRowsAndBottomNavigationOpenTheirScreens() {
        val home = home()
        settingsLoaded()
        // Drawer rows are clicked in order. Each result is taken with opened, so the queue is
        // empty before the next click.
        val drawer = listOf(R.id.drawerRowHome, R.id.drawerRowBids, R.id.drawerRowCharts, R.id.drawerRowFunds, R.id.drawerRowBank,
            R.id.drawerRowGameRate, R.id.drawerRowYoutube, R.id.drawerRowSettings, R.id.drawerRowLanguage, R.id.drawerRowPassword)
            .map { home.click(it); opened(home) }
        // The Home row starts nothing; the charts row and the video row open web links.
        assertEquals(listOf("nothing", "WinningActivity", "android.intent.action.VIEW https://example.com", "WalletActivity",
            "BankDetailsActivity", "GameRatesActivity", "android.intent.action.VIEW https://www.youtube.com/", "ProfileActivity",
            "LanguageSelectActivity", "ChangePasswordActivity"), drawer)
        // The bottom bar is used only once settings have filled the announcement.
        TestEnv.waitFor { home.findViewById<TextView>(R.id.tvAnnouncement).text.isNotEmpty() }
        val bottom = listOf(R.id.bottom_wallet, R.id.bottom_passbook, R.id.bottom_winning, R.id.bottom_chat)
            .map { home.click(it); opened(home) }
        // The chat item opens the same support link as Home's chat button.
        assertEquals(listOf("WalletActivity", "PassbookActivity", "WinningActivity",
            "android.intent.action.VIEW https://wa.me/10000000000?text=Hello, I need help with the app"), bottom)
    }
}
