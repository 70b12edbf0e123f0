/*
 * Robolectric tests for the info pages and other screens reached from Home. Each test logs a user
 * in on the stub server, usually changes a `StubServer` field (users, rates, contact, settings) to
 * shape what the app loads, and launches from the launcher with `TestEnv.launch`. It then taps a
 * drawer row or view and uses `TestEnv.follow` to build the started screen. Because the screens
 * load data asynchronously, assertions that follow a network call first poll with
 * `TestEnv.waitFor`. Checks that need no server answer are asserted right after the click. The
 * small `Activity` extensions below are the only way the tests read, type into and tap views.
 */
package com.gartadex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.gartadex.network.GameRateItem
import com.gartadex.stubs.StubServer
import com.gartadex.ui.HomeActivity
import com.gartadex.ui.LoginActivity
import com.gartadex.ui.Mode
import com.gartadex.ui.NotificationsActivity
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
import org.robolectric.shadows.ShadowToast

/** The info pages and the screens Home's drawer and buttons open, each reached from the launcher. */
@RunWith(RobolectricTestRunner::class)
class InfoPagesTest {
    /**
     * Mobile number for every login in this class; it is also the key for reading the stub account
     * back from `StubServer.users`.
     */
    private val mobile = "9876543210"

    /**
     * Runs `TestEnv.setUp` before every test, ahead of the `loginUser` calls the tests start with.
     */
    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * Converts the `CharSequence` to a `String` so it can be compared with plain string literals
     * and lists of them.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Text of the most recent toast, or null when none has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Resolves a string resource from the application, so toast assertions follow the resource
     * text instead of repeating it as a literal.
     */
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Starts the app from the launcher, taps [id] on Home (a drawer row or a view) and builds the screen it opens. */
    private fun fromHome(id: Int, home: Activity = TestEnv.launch()): Activity {
        // The click starts the next screen; `follow` turns that start into a built `Activity` that
        // the caller can cast or inspect.
        home.click(id)
        return TestEnv.follow(home)
    }

    /** Logs out from [page]'s drawer and logs in again on the Login screen; returns the screen that follows. */
    private fun logoutAndLogin(page: Activity, password: String): Activity {
        // The logout row leads to Login; the cast throws if any other screen follows.
        page.click(R.id.drawerRowLogout)
        val login = TestEnv.follow(page) as LoginActivity
        login.type(R.id.etMobile, mobile); login.click(R.id.btnAction)
        // The mobile step is answered asynchronously; the password is typed only once the screen
        // reports `Mode.LOGIN`.
        TestEnv.waitFor { login.mode == Mode.LOGIN }
        login.type(R.id.etPassword, password); login.click(R.id.btnAction)
        // A successful login finishes the Login screen, so `follow` then builds the screen it
        // started.
        TestEnv.waitFor { login.isFinishing }
        return TestEnv.follow(login)
    }

    /**
     * One string per card in `ratesContainer`, game name and range joined by a space, for example
     * "Single 10 - 90".
     */
    private fun rateCards(a: Activity) = a.findViewById<LinearLayout>(R.id.ratesContainer).let { c ->
        (0 until c.childCount).map { val v = c.getChildAt(it); "${v.findViewById<TextView>(R.id.tvGameName).text} ${v.findViewById<TextView>(R.id.tvRateRange).text}" }
    }

    /**
     * Measures and lays out the list in a 1000 by 4000 box so its rows get view holders; before a
     * layout pass `findViewHolderForAdapterPosition` returns null.
     */
    private fun laidOut(rv: RecyclerView) = rv.apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    @Test
    fun profileShowsTheAccountAndSavesOnlyAValidNameAndEmail() {
        // `loginUser` returns the stub account, so the email is set on the server side before the
        // profile is fetched.
        TestEnv.loginUser(mobile).email = "old@example.com"
        val p = fromHome(R.id.drawerRowSettings)
        // "Active" appearing means the profile fetch has answered and the other fields are filled.
        TestEnv.waitFor { p.text(R.id.tvAccountStatus) == "Active" }
        // The mobile is shown with a "+91 " prefix, and the joined date is the stub server's
        // current day.
        assertEquals(listOf("Test User", "+91 $mobile", StubServer.today(), "old@example.com"),
            listOf(p.text(R.id.tvProfileName), p.text(R.id.tvProfileMobile), p.text(R.id.tvJoinedDate), p.text(R.id.etProfileEmail)))
        // " A " is refused with the name error toast.
        p.type(R.id.etProfileName, " A "); p.click(R.id.btnSaveProfile)
        assertEquals(str(R.string.profile_err_name), toast())
        // With a valid name, "ravi@" is refused with the email error.
        p.type(R.id.etProfileName, "Ravi Kumar"); p.type(R.id.etProfileEmail, "ravi@"); p.click(R.id.btnSaveProfile)
        assertEquals(str(R.string.profile_err_email), toast())
        // Neither refused save reached the server, so the stored name is unchanged.
        assertEquals("Test User", StubServer.users.getValue(mobile).name)
        p.type(R.id.etProfileEmail, "ravi@example.com"); p.click(R.id.btnSaveProfile)
        // The valid save goes to the server, so the success toast is awaited rather than asserted
        // at once.
        TestEnv.waitFor { toast() == str(R.string.profile_updated) }
        StubServer.users.getValue(mobile).let { assertEquals("Ravi Kumar ravi@example.com", "${it.name} ${it.email}") }
        // The drawer header on the same screen shows the new name after the save.
        assertEquals("Ravi Kumar", p.text(R.id.headerName))
    }

    @Test
    fun gameRatesShowTheServersRatesAsCards() {
        TestEnv.loginUser(mobile)
        // Rates are set before the screen opens. The cards show "Single" and "Jodi" for "Single
        // Digit" and "Jodi Digit", with the two numbers joined as "10 - 90".
        StubServer.rates = listOf(GameRateItem("Single Digit", "10", "90", "1"), GameRateItem("Jodi Digit", "10", "900", "2"))
        val r = fromHome(R.id.drawerRowGameRate)
        TestEnv.waitFor { rateCards(r).isNotEmpty() }
        assertEquals(listOf("Single 10 - 90", "Jodi 10 - 900"), rateCards(r))
    }

    @Test
    fun noticeBoardShowsTheNoticeFromHomesTickerAndTheEmptyViewWithoutOne() {
        TestEnv.loginUser(mobile)
        // Tapping Home's announcement ticker opens the notice board.
        val n = fromHome(R.id.tvAnnouncement)
        TestEnv.waitFor { n.shown(R.id.noticeCard) }
        // The notice text comes from the stub server's contact data.
        assertEquals("Welcome. Results are declared at the close time.", n.text(R.id.tvNoticeContent))
        // With no contact data, a fresh launch shows the empty view and hides the notice card.
        StubServer.contact = null
        val empty = fromHome(R.id.tvAnnouncement)
        TestEnv.waitFor { empty.shown(R.id.emptyView) }
        assertFalse(empty.shown(R.id.noticeCard))
    }

    @Test
    fun notificationsListMarksUnreadAndOpeningThemClearsHomesBadge() {
        TestEnv.loginUser(mobile)
        // The first notice is marked as seen by storing 1 as the last seen id, so only the later
        // notice counts toward the badge.
        StubServer.addNotice(mobile, "Welcome", "Seen before")
        // `commit` writes synchronously, so the value is stored before Home launches and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("reddymatka_prefs", Context.MODE_PRIVATE).edit()
            .putInt("last_seen_notification_id", 1).commit()
        StubServer.addNotice(mobile, "Result", "KALYAN 123-68-567")
        val home = TestEnv.launch()
        TestEnv.waitFor { home.shown(R.id.tvNotificationBadge) && home.text(R.id.tvNotificationBadge) == "1" }
        // Passing the same Home keeps it alive, so its badge can be checked again after the list
        // closes.
        val list = fromHome(R.id.notificationContainer, home) as NotificationsActivity
        val rv = list.findViewById<RecyclerView>(R.id.rvNotifications)
        TestEnv.waitFor { rv.adapter!!.itemCount == 2 }
        laidOut(rv)
        // Row 0 is the newer "Result" notice, shown unread; row 1 is "Welcome", at or below the
        // seen id, shown read.
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Result true", "Welcome false"), rows.map {
            "${it.findViewById<TextView>(R.id.tvTitle).text} ${it.findViewById<View>(R.id.unreadIndicator).visibility == View.VISIBLE}"
        })
        // Closing the list does not resume Home by itself here, so its pause and resume are driven
        // by hand.
        list.finish()
        // Back on Home: it resumes and asks for the count again.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(home); callActivityOnResume(home) }
        // Opening the list counts as seeing the notices, so the refreshed count hides the badge.
        TestEnv.waitFor { !home.shown(R.id.tvNotificationBadge) }
    }

    @Test
    fun changePasswordRefusesAWrongCurrentOneAndTheNewOneWorksAtTheNextLogin() {
        TestEnv.loginUser(mobile)
        val c = fromHome(R.id.drawerRowPassword)
        // "9999" is not the account's password, so the server refuses the change.
        c.type(R.id.etCurrentPassword, "9999"); c.type(R.id.etNewPassword, "5678"); c.type(R.id.etConfirmPassword, "5678")
        c.click(R.id.btnChangePassword)
        TestEnv.waitFor { toast() == "Current password is incorrect" }
        // "1234" is the stub account's password, so the same new password is now accepted.
        c.type(R.id.etCurrentPassword, "1234"); c.click(R.id.btnChangePassword)
        TestEnv.waitFor { toast() == "Password changed" }
        // The new password "5678" must let the user log in again and reach Home.
        assertTrue(logoutAndLogin(c, "5678") is HomeActivity)
    }

    @Test
    fun choosingHindiShowsHomeInHindiAndEnglishBringsItBack() {
        TestEnv.loginUser(mobile)
        // Choosing a language finishes on a rebuilt Home, which is then read in that language.
        val hi = choose(fromHome(R.id.drawerRowLanguage), R.id.btnLanguageHindi)
        assertEquals(listOf("स्वागत है, Test User", "होम", "भाषा", "निकासी"), homeTexts(hi))
        // Starts from the Hindi Home, so switching back is also tested from a translated screen.
        val en = choose(fromHome(R.id.drawerRowLanguage, hi), R.id.btnLanguageEnglish)
        assertEquals(listOf("Welcome, Test User", "Home", "Language", "Withdraw"), homeTexts(en))
    }

    /**
     * Taps a language button and returns the screen it opens, failing unless that screen is Home.
     */
    private fun choose(page: Activity, button: Int): Activity {
        page.click(button)
        return TestEnv.follow(page).also { assertTrue(it is HomeActivity) }
    }

    /**
     * Four sample texts from different parts of Home: the welcome line, the bottom bar's Home
     * item, the drawer's Language row and the Withdraw button.
     */
    private fun homeTexts(home: Activity) = listOf(
        home.text(R.id.tvWelcome),
        home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.bottom_home).title.toString(),
        home.findViewById<View>(R.id.drawerRowLanguage).findViewById<TextView>(R.id.drawerRowTitle).text.toString(),
        home.text(R.id.btnWithdraw),
    )

    @Test
    fun aGamesChartOpensItsPageAndTheDrawersChartsRowOpensTheWebsite() {
        TestEnv.loginUser(mobile)
        val home = TestEnv.launch()
        val rv = home.findViewById<RecyclerView>(R.id.rvGames)
        // Waits for the three stub games to be listed.
        TestEnv.waitFor { rv.adapter!!.itemCount == 3 }
        // Lays the list out again on each call so the holder for row `i` exists before its chart
        // button is read.
        val row = { i: Int -> laidOut(rv).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.btnChart) }
        assertEquals(View.INVISIBLE, row(1).visibility) // MILAN DAY has no chart URL
        // Row 0 is KALYAN, whose chart opens in an in-app page.
        row(0).performClick()
        val chart = TestEnv.follow(home)
        assertEquals("KALYAN Chart", chart.text(R.id.tvChartTitle))
        // The Robolectric shadow records the last URL the `WebView` was asked to load.
        assertEquals("https://example.com/chart/kalyan", shadowOf(chart.findViewById<WebView>(R.id.chartWebView)).lastLoadedUrl)
        val settings = home.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        // The settings fetch writes the website into these preferences; the Charts row is tapped
        // only after a value has been stored.
        TestEnv.waitFor { settings.getString("website", "") != "" }
        home.click(R.id.drawerRowCharts)
        // With a website set, the Charts row starts an `ACTION_VIEW` intent for that address
        // instead of an in-app screen.
        shadowOf(home).nextStartedActivity.let { assertEquals("${Intent.ACTION_VIEW} https://example.com", "${it.action} ${it.data}") }
    }

    // ---- rules the jobs rest on ----

    @Test
    fun gameRatesFailureShowsTheDefaultsWithItsToast() {
        TestEnv.loginUser(mobile)
        // An empty rate list makes the screen show its failure toast together with built-in
        // defaults.
        StubServer.rates = emptyList()
        val r = fromHome(R.id.drawerRowGameRate)
        TestEnv.waitFor { toast() == str(R.string.toast_failed_load_rates) }
        // Seven default cards, the last being Full Sangam from 10 to 100000.
        assertEquals(7, rateCards(r).size)
        assertEquals("Full Sangam 10 - 100000", rateCards(r).last())
    }

    @Test
    fun drawersChartsRowGivesItsHintWhenNoWebsiteIsSet() {
        TestEnv.loginUser(mobile)
        // With no settings from the server there is no website, so the Charts row only shows its
        // hint toast.
        StubServer.settings = null
        val home = TestEnv.launch()
        home.click(R.id.drawerRowCharts)
        assertEquals(str(R.string.toast_open_charts_hint), toast())
        // No intent was started.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun changePasswordChecksTheNewOneBeforeAskingTheServer() {
        TestEnv.loginUser(mobile)
        val c = fromHome(R.id.drawerRowPassword)
        // "567" has three characters and is refused as too short, with no wait needed because the
        // server is not asked.
        c.type(R.id.etCurrentPassword, "1234"); c.type(R.id.etNewPassword, "567"); c.type(R.id.etConfirmPassword, "567")
        c.click(R.id.btnChangePassword)
        assertEquals(str(R.string.change_pw_too_short), toast())
        // "5678" against a confirmation of "567" is refused as a mismatch.
        c.type(R.id.etNewPassword, "5678"); c.click(R.id.btnChangePassword)
        assertEquals(str(R.string.change_pw_mismatch), toast())
        // Neither refused attempt changed the stored password.
        assertEquals("1234", StubServer.users.getValue(mobile).password)
    }

    @Test
    fun theChosenLanguageOutlivesLogout() {
        TestEnv.loginUser(mobile)
        val home = choose(fromHome(R.id.drawerRowLanguage), R.id.btnLanguageHindi)
        // After logout and a fresh login, Home still shows the Hindi welcome.
        assertEquals("स्वागत है, Test User", logoutAndLogin(home, "1234").text(R.id.tvWelcome))
    }
}
