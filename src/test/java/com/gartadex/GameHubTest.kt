/*
 * Robolectric tests that start from the launcher with TestEnv.launch and follow each activity
 * started, using TestEnv.follow, into the game hub, Starline, Gali Disawar and My Bids screens.
 * The screens are checked against a StubServer seeded in setUp. Helper functions flatten the
 * visible text of views and list rows into strings joined with "|". bid() writes bids straight
 * into StubServer.bids without any screen, so those bids debit nothing. StubServer.result declares
 * results, which the tests show deciding and paying bids. One test calls determineMarketState
 * directly, with fixed date-times, so it does not depend on the clock.
 */
package com.gartadex

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.network.Game
import com.gartadex.stubs.StubServer
import com.gartadex.ui.MarketState
import com.gartadex.ui.NotificationsActivity
import com.gartadex.ui.WinningActivity
import com.gartadex.ui.determineMarketState
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The game hub, Starline, Gali Disawar and My Bids, each reached from the launcher, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class GameHubTest {
    // Market times are read against the device clock: "12:00 AM" has passed, "11:59 PM" has not.
    private val past = "12:00 AM"
    private val later = "11:58 PM"
    private val latest = "11:59 PM"
    private lateinit var user: StubServer.User

    @Before
    fun setUp() {
        TestEnv.setUp()
        // Seeds one main market that is still ahead, one Starline game already passed and one
        // still running, and two Gali Disawar games whose open time has passed but whose close
        // time has not.
        StubServer.seed("""{"games": {
            "Market": [{"id": 1, "game_name": "TIME BAZAR", "open_time": "$later", "close_time": "$latest"}],
            "starline": [{"id": 11, "game_name": "STAR ONE", "open_time": "$past", "close_time": "$past"},
                         {"id": 12, "game_name": "STAR TWO", "open_time": "$latest", "close_time": "$latest"}],
            "galidesawar": [{"id": 21, "game_name": "GALI", "open_time": "$past", "close_time": "$latest"},
                            {"id": 22, "game_name": "DISAWAR", "open_time": "$past", "close_time": "$latest"}]}}""")
        user = TestEnv.loginUser(balance = 1000.0)
    }

    /**
     * Collects the text of visible views depth-first, including buttons since they are TextViews.
     * It skips hidden subtrees and blank texts, so a row's fields line up as a stable "|"-joined
     * string.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows a list shows, laid out on a tall screen. */
    private fun rows(a: Activity, rvId: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(rvId)
        // A 20000-pixel-tall layout lets every row bind. A position still unbound would give a
        // null holder and be dropped by mapNotNull.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 20000)
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun rowTexts(a: Activity, rvId: Int) = rows(a, rvId).map { texts(it).joinToString("|") }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun hubButtons(hub: Activity) = hub.findViewById<LinearLayout>(R.id.gameTypeList).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /**
     * Returns the next started intent once and then moves on, so it gives null when no activity
     * was started since the last read.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    private fun placed() = StubServer.bids.map { "${it.game} ${it.type} ${it.session} ${it.digits} ${it.amount} ${it.market}" }

    private fun Activity.placeJodi(jodi: String, points: String) {
        type(R.id.etJodi, jodi); type(R.id.etPoints, points); click(R.id.btnAdd)
        TestEnv.waitFor { text(R.id.tvTotalBids) == "1" }
        click(R.id.btnSubmit)
        TestEnv.waitFor { isFinishing }
    }

    /**
     * Each bid gets a new id of size + 1, the "Market" market type, the time "10:00" and, by
     * default, today's date.
     */
    private fun bid(game: String, type: String, session: String, digit: Pair<String, String>, amount: Double, date: String = StubServer.today()) =
        StubServer.bids.add(StubServer.Bid(user, game, type, session, amount, mapOf(digit), "Market", date, "10:00", StubServer.bids.size + 1L))

    private fun pickDate(winning: Activity, date: LocalDate) {
        winning.click(R.id.tvBidHistoryDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's month is zero-based, so January is passed as 0.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Rows of My Bids without their date line. */
    private fun bidRows(winning: Activity) = rowTexts(winning, R.id.rvBidHistory).map { it.substringBeforeLast("|") }

    private fun select(winning: Activity, spinnerId: Int, label: String) {
        val s = winning.findViewById<Spinner>(spinnerId)
        // first throws if no spinner item equals the label, which fails the test right there.
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it) == label })
    }

    /**
     * Every button in the main-market hub must open a screen that shows the market name, stays
     * open and carries game_id 1. SP DP TP shares gtype 3 with Single Pana.
     */
    @Test
    fun hubOpensEveryBidScreenOfAMainMarketWithItsExtrasAndABidReachesTheServer() {
        val home = TestEnv.launch()
        TestEnv.waitFor { rows(home, R.id.rvGames).isNotEmpty() }
        rows(home, R.id.rvGames)[0].findViewById<View>(R.id.gameActionBtn).performClick()
        val hub = TestEnv.follow(home)
        assertEquals("TIME BAZAR", hub.text(R.id.tvGameName))
        val screens = hubButtons(hub).map { button ->
            button.performClick()
            val screen = TestEnv.follow(hub)
            val i = screen.intent
            val showsName = texts(screen.window.decorView).any { "TIME BAZAR" in it }
            val label = "${i.getStringExtra("game_type")} ${i.getIntExtra("gtype", 0)} ${i.getStringExtra("open_time")}-${i.getStringExtra("close_time")}"
            assertTrue(label, showsName && !screen.isFinishing && i.getIntExtra("game_id", 0) == 1)
            label to screen
        }
        val times = "$later-$latest"
        assertEquals(listOf("Single Digit 1", "Single Digit Bulk 1", "Jodi 2", "Jodi Bulk 2", "Single Pana 3", "Single Pana Bulk 3",
            "Double Pana 4", "Double Pana Bulk 4", "Triple Panna 5", "SP DP TP 3", "Half Sangam 6", "Full Sangam 7").map { "$it $times" },
            screens.map { it.first })

        // One jodi bid of 10 through the real screen takes the balance from 1000 to 990.
        screens.first { it.first.startsWith("Jodi 2") }.second.placeJodi("42", "10")
        assertEquals(listOf("TIME BAZAR 2 open {open_digit=42} 10.0 Market"), placed())
        assertEquals(990.0, user.balance, 0.0)
    }

    @Test
    fun starlineShowsItsGamesStateAndResultsAndPlaysThroughTheStarlineHub() {
        // STAR ONE's result appears as "123-6" (open panna, then open digit), while the running
        // STAR TWO shows "***-*".
        StubServer.result("STAR ONE", openPanna = "123", openDigit = "6", closeDigit = "6")
        val home = TestEnv.launch()
        home.click(R.id.btnMainStarline)
        val star = TestEnv.follow(home)
        TestEnv.waitFor { rowTexts(star, R.id.rvStarlineGames).firstOrNull()?.contains("123-6") == true }
        assertEquals(listOf("$past|123-6|Market closed|Closed", "$latest|***-*|Running|Play Game"), rowTexts(star, R.id.rvStarlineGames))
        TestEnv.waitFor { star.text(R.id.tvWalletBalance) == "₹1000.00" }

        val (closed, running) = rows(star, R.id.rvStarlineGames).map { it.findViewById<View>(R.id.btnStarlinePlay) }
        // Tapping the closed game only shows a toast and starts nothing.
        closed.performClick()
        assertEquals("Market is currently closed", ShadowToast.getTextOfLatestToast())
        assertNull(started(star))
        running.performClick()
        val hub = TestEnv.follow(star)
        assertTrue(hub.intent.getBooleanExtra("is_starline", false))
        // The Starline hub lists nine games; it has no Jodi, Jodi Bulk or Full Sangam.
        assertEquals(listOf("Single Digit", "Single Digit Bulk", "Single Pana", "Single Pana Bulk", "Double Pana", "Double Pana Bulk",
            "Triple Panna", "SP DP TP", "Half Sangam"), hubButtons(hub).map { (it as TextView).text.toString() })

        star.click(R.id.tabHistory)
        assertEquals("starline", started(star).getStringExtra(WinningActivity.EXTRA_MARKET_TYPE))
        star.click(R.id.tabNotifications)
        assertEquals(NotificationsActivity::class.java.name, started(star).component!!.className)
    }

    @Test
    fun galiDisawarShowsResultsAndRatesAndItsJodiScreenTakesBidsAfterTheOpenTime() {
        // Result dates use the day in Asia/Kolkata, so "today" and "yesterday" match the screen's
        // labels even when the device zone differs.
        val india = LocalDate.now(ZoneId.of("Asia/Kolkata"))
        StubServer.result("GALI", openDigit = "4", closeDigit = "7", date = india.toString())
        StubServer.result("DISAWAR", openDigit = "1", closeDigit = "2", date = india.minusDays(1).toString())
        // This main-market bid must stay out of the Gali Disawar bid history, which shows only the
        // DISAWAR jodi placed below.
        bid("TIME BAZAR", "1", "open", "open_digit" to "5", 100.0)
        val home = TestEnv.launch()
        home.click(R.id.btnMainJackpot)
        val gali = TestEnv.follow(home)
        TestEnv.waitFor { gali.text(R.id.tvRateJodi).isNotEmpty() }
        assertEquals(listOf("10-95", "10-950", "10-950"), listOf(R.id.tvRateSingleDigit, R.id.tvRateJodi, R.id.tvRateJodiBulk).map { gali.text(it) })
        // GALI, with today's result 47 declared, shows Closed, while DISAWAR shows today Pending
        // and yesterday 12.
        assertEquals(listOf("GALI|Opens at $past|Closed|Today:|47|Yesterday:|Pending|Play", "DISAWAR|Opens at $past|Open|Today:|Pending|Yesterday:|12|Play"),
            rowTexts(gali, R.id.rvGaliGames))

        val (closed, open) = rows(gali, R.id.rvGaliGames).map { it.findViewById<View>(R.id.btnPlayGame) }
        assertFalse(closed.isEnabled)
        open.performClick()
        val hub = TestEnv.follow(gali)
        assertEquals(listOf("Jodi"), hubButtons(hub).map { (it as TextView).text.toString() })
        hubButtons(hub)[0].performClick()
        val jodi = TestEnv.follow(hub)
        assertTrue(jodi.intent.getBooleanExtra("is_gali_disawar", false))
        jodi.placeJodi("88", "10")
        assertEquals("DISAWAR 2 open {open_digit=88} 10.0 galidesawar", placed().last())

        gali.click(R.id.btnGaliResultHistory)
        assertEquals("galidesawar", started(gali).getStringExtra(WinningActivity.EXTRA_MARKET_TYPE))
        gali.click(R.id.btnGaliBidHistory)
        val history = TestEnv.follow(gali)
        TestEnv.waitFor { bidRows(history).isNotEmpty() }
        assertEquals(listOf("DISAWAR|Bid Placed|Jodi|open|Digits: 88|Stake: ₹10.00|Win: ₹0.00"), bidRows(history))
    }

    /**
     * Today's three bids are listed newest first. Declaring open 5 and close 7 then marks open
     * digit 5 won (100 pays 950) and jodi 57 won (50 pays 4750), and close digit 3 lost.
     */
    @Test
    fun myBidsShowsTheDaysBidsOtherDatesFiltersLoadMoreAndWonOrLost() {
        bid("TIME BAZAR", "1", "open", "open_digit" to "5", 100.0)
        bid("TIME BAZAR", "2", "open", "open_digit" to "57", 50.0)
        bid("TIME BAZAR", "1", "close", "close_digit" to "3", 20.0)
        val yesterday = LocalDate.now().minusDays(1)
        // "%02d" gives the distinct jodis 00 through 20, so yesterday holds 21 jodis plus one
        // DISAWAR bid, 22 in all.
        repeat(21) { bid("TIME BAZAR", "2", "open", "open_digit" to "%02d".format(it), 10.0, yesterday.toString()) }
        bid("DISAWAR", "1", "open", "open_digit" to "9", 10.0, yesterday.toString())

        val home = TestEnv.launch()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.bottom_winning
        val winning = TestEnv.follow(home)
        TestEnv.waitFor { bidRows(winning).size == 3 }
        assertEquals(listOf(
            "TIME BAZAR|Bid Placed|Single Digit|close|Digits: 3|Stake: ₹20.00|Win: ₹0.00",
            "TIME BAZAR|Bid Placed|Jodi|open|Digits: 57|Stake: ₹50.00|Win: ₹0.00",
            "TIME BAZAR|Bid Placed|Single Digit|open|Digits: 5|Stake: ₹100.00|Win: ₹0.00"), bidRows(winning))

        StubServer.result("TIME BAZAR", openPanna = "140", openDigit = "5", closePanna = "250", closeDigit = "7")
        pickDate(winning, LocalDate.now())
        TestEnv.waitFor { bidRows(winning).none { "Bid Placed" in it } }
        assertEquals(listOf("Lost|Win: ₹0.00", "Won|Win: ₹4750.00", "Won|Win: ₹950.00"),
            bidRows(winning).map { it.split("|").let { f -> "${f[1]}|${f[6]}" } })

        pickDate(winning, yesterday)
        // Pages hold 20 rows; loading more shows the remaining 2 and hides the button.
        TestEnv.waitFor { bidRows(winning).size == 20 }
        assertEquals("Showing 20 of 22 bids", winning.text(R.id.tvPageInfo))
        winning.click(R.id.btnLoadMore)
        assertEquals(22, bidRows(winning).size)
        assertEquals("Showing all 22 bids", winning.text(R.id.tvPageInfo))
        assertEquals(View.GONE, winning.findViewById<View>(R.id.btnLoadMore).visibility)

        // Only the DISAWAR bid is a single digit yesterday, so filtering the game to TIME BAZAR as
        // well leaves no rows and shows the empty view.
        select(winning, R.id.spinnerBidType, "Single Digit")
        TestEnv.waitFor { bidRows(winning).size == 1 }
        assertEquals(listOf("DISAWAR|Bid Placed|Single Digit|open|Digits: 9|Stake: ₹10.00|Win: ₹0.00"), bidRows(winning))
        select(winning, R.id.spinnerBidGame, "TIME BAZAR")
        TestEnv.waitFor { bidRows(winning).isEmpty() }
        assertEquals(View.VISIBLE, winning.findViewById<View>(R.id.emptyBidsContainer).visibility)
    }

    @Test
    fun myBidsDropsTheOldDatesBidsWhenTheNewDateFailsToLoad() {
        bid("TIME BAZAR", "1", "open", "open_digit" to "5", 100.0)
        val winning = Robolectric.buildActivity(WinningActivity::class.java).setup().get()
        TestEnv.waitFor { bidRows(winning).size == 1 }
        // With the user removed, the next request is refused; the list must be emptied rather than
        // keep the previous date's rows.
        StubServer.users.remove(user.mobile) // the server refuses the next request
        pickDate(winning, LocalDate.now().minusDays(1))
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "User not found" }
        assertEquals(emptyList<String>(), bidRows(winning))
    }

    @Test
    fun marketStateFollowsTheClockAndTheDeclaredResults() {
        val game = StubServer.gson.fromJson("""{"open_time": "10:00 AM", "close_time": "12:00 PM"}""", Game::class.java)
        val overnight = StubServer.gson.fromJson("""{"open_time": "9:00 PM", "close_time": "02:00"}""", Game::class.java)
        fun at(h: Int) = LocalDateTime.of(2024, 1, 10, h, 0)
        // At 9:00, before the 10:00 AM open, the market is Open. At 10:00 only the close session
        // remains. From 12:00 PM, at 12:00 and at 23:00, it is Closed.
        assertEquals(listOf(MarketState.Open, MarketState.CloseSessionOnly, MarketState.Closed, MarketState.Closed),
            listOf(at(9), at(10), at(12), at(23)).map { game.determineMarketState(it) })
        // An open result leaves only the close session; a close result or a day off closes the market.
        assertEquals(MarketState.CloseSessionOnly, game.determineMarketState(at(9), closeSessionOnly = true))
        assertEquals(MarketState.Closed, game.determineMarketState(at(9), isClosedToday = true))
        // A close far before the open falls on the next day.
        assertEquals(MarketState.CloseSessionOnly, overnight.determineMarketState(at(23)))
    }

    @Test
    fun aHalfDeclaredResultDecidesOnlyTheBidsItCoversAndPaysTheWinners() {
        bid("TIME BAZAR", "1", "open", "open_digit" to "5", 100.0)
        bid("TIME BAZAR", "1", "open", "open_digit" to "6", 10.0)
        bid("TIME BAZAR", "2", "open", "open_digit" to "57", 50.0)
        bid("TIME BAZAR", "1", "close", "close_digit" to "7", 20.0)
        StubServer.result("TIME BAZAR", openPanna = "140", openDigit = "5")
        // Only the open digit 5 bid is decided as a win: 100 pays 950, and 1000 + 950 = 1950. The
        // open 6 bid loses.
        assertEquals(1950.0, user.balance, 0.0)
        val winning = Robolectric.buildActivity(WinningActivity::class.java).setup().get()
        TestEnv.waitFor { bidRows(winning).size == 4 }
        // The jodi and the close-session bid still need the close result, so they stay "Bid
        // Placed".
        assertEquals(listOf("Bid Placed|close", "Bid Placed|open", "Lost|open", "Won|open"),
            bidRows(winning).map { it.split("|").let { f -> "${f[1]}|${f[3]}" } })
    }
}
