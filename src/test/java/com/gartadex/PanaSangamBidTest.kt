/*
 * Robolectric tests for the pana and sangam bid screens. Each test starts a screen directly with
 * an intent carrying the extras a game page would pass. It then taps digits, chips or add buttons
 * and checks the bids recorded in `StubServer.bids` and the user's stub balance. A fresh user with
 * a balance of 1000 is logged in before each test, and each test adjusts that balance as it needs.
 * A bid's `type` is its gtype as a string ("3" single pana up to "7" full sangam), which is how
 * `bids` filters them. The final test checks the pana tables the screens share, independent of any
 * screen.
 */
package com.gartadex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.stubs.StubServer
import com.gartadex.ui.DoublePanaBulkActivity
import com.gartadex.ui.FullSangamActivity
import com.gartadex.ui.HalfSangamActivity
import com.gartadex.ui.PannaActivity
import com.gartadex.ui.SPDPTPActivity
import com.gartadex.ui.SinglePanaBulkActivity
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pana and sangam bid screens, each started with GamePlayActivity's extras, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PanaSangamBidTest {
    /**
     * The logged-in stub account; tests read and change its `balance` to force refusals and check
     * charges.
     */
    private lateinit var user: StubServer.User

    @Before fun setUp() {
        TestEnv.setUp()
        user = TestEnv.loginUser(balance = 1000.0)
    }

    /**
     * Indexed by gtype, so the empty entry at 0 lets `typeNames[gtype]` map 1 to "Single Digit"
     * through 7 to "Full Sangam".
     */
    private val typeNames = listOf("", "Single Digit", "Jodi", "Single Pana", "Double Pana", "Triple Panna", "Half Sangam", "Full Sangam")

    // Times late in the day keep both sessions open; "12:00 AM" has always passed.
    private fun <T : Activity> start(cls: Class<T>, gtype: Int, open: String = "11:58 PM", starline: Boolean = false): T {
        // Every screen gets game 1 "KALYAN", closing at "11:59 PM", with both sessions allowed and
        // no Gali Disawar flag; only the class, type, open time and Starline flag vary.
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("game_id", 1).putExtra("game_name", "KALYAN").putExtra("game_type", typeNames[gtype]).putExtra("gtype", gtype)
            .putExtra("open_time", open).putExtra("close_time", "11:59 PM").putExtra("close_session_only", false)
            .putExtra("is_starline", starline).putExtra("is_gali_disawar", false)
        // `setup()` takes the screen through create, start and resume, so it has loaded and is
        // ready for input.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /** Clicks view [child] in row [position] of RecyclerView [list], laid out first. */
    private fun Activity.clickRow(list: Int, position: Int, child: Int) {
        val rv = findViewById<RecyclerView>(list)
        // Measures and lays out the list so the row's view holder exists; without this the holder
        // lookup returns null and `!!` throws.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(child).performClick()
    }
    /**
     * Removes one selected pana chip by tapping its remove button.
     */
    private fun Activity.removeChip(position: Int = 0) = clickRow(R.id.rvPanas, position, R.id.btnRemove)
    private fun Activity.chips() = findViewById<RecyclerView>(R.id.rvPanas).adapter!!.itemCount
    /**
     * Bids of one gtype, for example "3" for single pana.
     */
    private fun bids(type: String) = StubServer.bids.filter { it.type == type }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test fun singlePanaBulkBidsTheChipsAndBlocksUsedDigits() {
        // An existing open bid on "140" (1+4+0 = 5, digit 5), which the screen should load and use
        // to disable digit 5.
        StubServer.bids.add(StubServer.Bid(user, "KALYAN", "3", "open", 10.0, mapOf("open_panna" to "140"), "Market", StubServer.today(), "10:00", 0))
        val a = start(SinglePanaBulkActivity::class.java, 3)
        // The disabled digit 5 button shows the earlier bids have been loaded.
        TestEnv.waitFor { !a.findViewById<View>(R.id.btnDigit5).isEnabled }
        a.click(R.id.btnDigit1)
        // Digit 1 adds the 12 single panas whose digit sum ends in 1.
        assertEquals(12, a.chips())
        a.removeChip()
        a.click(R.id.btnClearSelection)
        // After one chip is removed, clear selection empties the rest.
        assertEquals(0, a.chips())
        a.click(R.id.btnDigit1); a.click(R.id.btnDigit3)
        // Digits 1 and 3 give 24 chips; removing one leaves 23 to bid.
        a.removeChip()
        a.type(R.id.etPoints, "10")
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { a.isFinishing }
        // The one earlier bid plus the 23 new ones.
        assertEquals(1 + 23, bids("3").size)
        // Each new bid is in the open session and its digit sum mod 10 is 1 or 3, for example
        // "128" gives 11, so 1.
        assertTrue(bids("3").drop(1).all { it.session == "open" && it.digits["open_panna"]!!.sumOf { c -> c - '0' } % 10 in setOf(1, 3) })
        // 23 bids of 10 points: 1000 minus 230.
        assertEquals(770.0, user.balance, 0.001)
    }

    @Test fun doublePanaBulkFromStarlineBidsOpenSession() {
        val a = start(DoublePanaBulkActivity::class.java, 4, starline = true)
        a.click(R.id.btnDigit1)
        // Digit 1 has nine double panas, listed in the next assertion.
        assertEquals(9, a.chips())
        a.type(R.id.etPoints, "10")
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { a.isFinishing }
        assertEquals(listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"), bids("4").map { it.digits["open_panna"] })
        // Nine bids of 10: 1000 minus 90.
        assertEquals(910.0, user.balance, 0.001)
        // The single pana bulk and SP DP TP screens keep Starline's Open session too.
        val sp = start(SinglePanaBulkActivity::class.java, 3, starline = true).apply { click(R.id.btnDigit2) }
        // With only triple pana ticked, digit 3 fetches "111".
        val spDpTp = start(SPDPTPActivity::class.java, 3, starline = true).apply {
            findViewById<CheckBox>(R.id.cbTriplePana).isChecked = true; type(R.id.etDigit, "3"); click(R.id.btnFetchPanas)
        }
        for (screen in listOf(sp, spDpTp)) {
            screen.type(R.id.etPoints, "10"); screen.click(R.id.btnSubmit)
            TestEnv.waitFor { screen.isFinishing }
        }
        // Single pana bids from both screens and the triple bid are all open session under
        // Starline. The triple bid is recorded as gtype "5" although this screen was started with
        // 3.
        assertEquals(listOf("open"), (bids("3") + bids("5")).map { it.session }.distinct())
        assertEquals(listOf("111"), bids("5").map { it.digits["open_panna"] })
        // 9 double, 12 single for digit 2 and 1 triple pana.
        assertEquals(9 + 12 + 1, StubServer.bids.size)
    }

    /**
     * The server shows a balance of 119.999 as 120.00 (89.999 as 90.00), so a screen's check passes its bids of
     * 10 and the server refuses the last; after a top-up, submitting again sends only what was not placed.
     */
    @Test fun afterABidIsRefusedMidwaySubmittingAgainSendsOnlyTheBidsNotPlaced() {
        // Each entry pairs how many bids of 10 the screen submits with a builder that fills it: 12
        // single panas, 9 double, 12 single from SP DP TP, and 12 typed one by one into the panna
        // screen.
        val screens = listOf(
            12 to { start(SinglePanaBulkActivity::class.java, 3).apply { click(R.id.btnDigit1) } },
            9 to { start(DoublePanaBulkActivity::class.java, 4).apply { click(R.id.btnDigit1) } },
            12 to { start(SPDPTPActivity::class.java, 3).apply { findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true; type(R.id.etDigit, "3"); click(R.id.btnFetchPanas) } },
            12 to { start(PannaActivity::class.java, 3).apply { for (pana in SinglePanaBulkActivity.SINGLE_PANA_MAP.getValue(4)) { type(R.id.etPana, pana); type(R.id.etPoints, "10"); click(R.id.btnAdd) } } },
        )
        for ((count, screen) in screens) {
            // A balance just short of the total, for example 12 bids gives 119.999, so 11 bids go
            // through and the 12th meets 9.999. Toasts are reset so a toast from the previous
            // screen cannot satisfy the wait.
            StubServer.bids.clear(); user.balance = count * 10 - 0.001; ShadowToast.reset()
            val a = screen()
            // The panna screen already took points for each entry; the others take one amount for
            // all.
            if (a !is PannaActivity) a.type(R.id.etPoints, "10")
            a.click(R.id.btnSubmit)
            TestEnv.waitFor { toast()?.endsWith("Insufficient balance") == true }
            // All but the last bid were placed before the refusal.
            assertEquals(a.javaClass.simpleName, count - 1, StubServer.bids.size)
            user.balance += 1000
            a.click(R.id.btnSubmit)
            TestEnv.waitFor { a.isFinishing }
            // Twelve (or nine) distinct digit sets and the same total count mean the retry sent
            // only the missing bid, with no repeats.
            assertEquals(a.javaClass.simpleName, count, StubServer.bids.map { it.digits }.distinct().size)
            assertEquals(a.javaClass.simpleName, count, StubServer.bids.size)
        }
        // The sangam screens go on past a refused bid (here an invalid panna); another try sends only that one.
        StubServer.bids.clear(); user.balance = 1000.0
        val half = start(HalfSangamActivity::class.java, 6)
        TestEnv.waitFor { half.text(R.id.tvBalance) == "₹1000" }
        for (panna in listOf("140", "121")) {
            // "121" is not in the pana tables (its digits are not non-decreasing), so the server
            // refuses that half sangam bid while "140" is placed.
            half.type(R.id.etOpenDigit, "5"); half.type(R.id.etClosePanna, panna); half.type(R.id.etOpenPoints, "10"); half.click(R.id.btnAddOpenBid)
        }
        val full = start(FullSangamActivity::class.java, 7)
        TestEnv.waitFor { full.text(R.id.tvBalance) == "₹1000" }
        for (panna in listOf("128", "121")) {
            // Likewise for full sangam: open "128" is placed and open "121" is refused.
            full.type(R.id.etOpenPanna, panna); full.type(R.id.etClosePanna, "550"); full.type(R.id.etPoints, "10"); full.click(R.id.btnAdd)
        }
        // Each sangam screen is submitted twice; the toast is cleared each time, so the wait sees
        // that attempt's toast.
        for (a in listOf(half, full)) repeat(2) {
            ShadowToast.reset()
            a.click(R.id.btnSubmit)
            TestEnv.waitFor { toast() != null }
        }
        assertEquals("Failed to place bids. Please try again.", toast())
        // After two attempts, only the valid half sangam bid exists, once.
        assertEquals(listOf(mapOf("open_digit" to "5", "close_panna" to "140")), bids("6").map { it.digits })
        assertEquals(listOf(mapOf("open_panna" to "128", "close_panna" to "550")), bids("7").map { it.digits })
        // The refused bid stays listed on the half sangam screen for another try.
        assertEquals("1", half.text(R.id.tvTotalBids))
    }

    @Test fun spDpTpFetchesPanasAndSubmitsAgainAfterARefusal() {
        // 100 is enough for 12 bids of 5 points but not 12 of 10.
        user.balance = 100.0
        val a = start(SPDPTPActivity::class.java, 3)
        a.findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
        a.findViewById<CheckBox>(R.id.cbTriplePana).isChecked = true
        a.type(R.id.etDigit, "3")
        a.click(R.id.btnFetchPanas)
        // Digit 3 gives 12 single panas plus "111", 13 chips.
        assertEquals(13, a.chips())
        // Removing the chip at position 1 leaves 12: 11 single panas and "111".
        a.removeChip(1)
        a.type(R.id.etPoints, "10")
        a.click(R.id.btnSubmit)
        // 12 bids of 10 exceed 100, so the submit is refused and its button stays enabled for
        // another try.
        TestEnv.waitFor { toast()?.startsWith("Insufficient balance") == true }
        assertTrue(a.findViewById<View>(R.id.btnSubmit).isEnabled)
        // 12 bids of 5 cost 60, leaving the 40 checked below.
        a.type(R.id.etPoints, "5")
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { a.isFinishing }
        assertEquals(11, bids("3").size)
        assertEquals(listOf("111"), bids("5").map { it.digits["open_panna"] })
        assertEquals(40.0, user.balance, 0.001)
    }

    @Test fun pannaAddsOnlyPanasOfItsTypeAndSubmits() {
        val a = start(PannaActivity::class.java, 4)
        // "128" has three different digits, so it is a single pana and is refused by the double
        // pana screen.
        a.type(R.id.etPana, "128"); a.type(R.id.etPoints, "10"); a.click(R.id.btnAdd)
        assertEquals("Please enter a valid Double Pana", toast())
        for ((pana, points) in listOf("100" to "10", "550" to "20")) {
            a.type(R.id.etPana, pana); a.type(R.id.etPoints, points); a.click(R.id.btnAdd)
        }
        // Deletes row 0, the "100" entry, so only "550" for 20 points is placed: 1000 minus 20 is
        // 980.
        a.clickRow(R.id.rvBids, 0, R.id.btnDelete)
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { a.isFinishing }
        assertEquals(listOf(mapOf("open_panna" to "550")), bids("4").map { it.digits })
        assertEquals(980.0, user.balance, 0.001)
    }

    @Test fun pannaRefusesATotalAboveTheBalance() {
        user.balance = 5.0
        val a = start(PannaActivity::class.java, 5)
        // "777" costs 10, which is over the balance of 5.
        a.type(R.id.etPana, "777"); a.type(R.id.etPoints, "10"); a.click(R.id.btnAdd)
        a.click(R.id.btnSubmit)
        // The refusal toast shows the balance with two decimals.
        TestEnv.waitFor { toast() == "Insufficient balance. Available: ₹5.00" }
        assertTrue(StubServer.bids.isEmpty())
        assertTrue(a.findViewById<View>(R.id.btnSubmit).isEnabled)
    }

    @Test fun pannaTimerSwitchesOpenToCloseAtTheOpenTime() {
        // An open time one minute ahead, formatted like the extras, so the screen starts in the
        // open session.
        val next = LocalTime.now().plusMinutes(1)
        val a = start(PannaActivity::class.java, 3, open = next.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)))
        assertEquals("Open", a.selectedSession)
        // Advances the main looper clock by 62 seconds, past the open time, so the screen's timer
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        // Once the open time passes, the screen moves to Close, marks Open unavailable and says so
        // in a toast.
        assertEquals("Close", a.selectedSession)
        assertFalse(a.isOpenSessionAvailable)
        assertEquals(a.getString(R.string.session_open_switched), toast())
    }

    @Test fun halfSangamPlacesOpenAndCloseBids() {
        val a = start(HalfSangamActivity::class.java, 6)
        TestEnv.waitFor { a.text(R.id.tvBalance) == "₹1000" }
        a.type(R.id.etOpenDigit, "5"); a.type(R.id.etClosePanna, "140"); a.type(R.id.etOpenPoints, "10"); a.click(R.id.btnAddOpenBid)
        // Switches the form to the close session, where an open panna pairs with a close digit.
        a.click(R.id.btnCloseSession)
        a.type(R.id.etOpenPanna, "128"); a.type(R.id.etCloseDigit, "3"); a.type(R.id.etClosePoints, "20"); a.click(R.id.btnAddCloseBid)
        a.click(R.id.btnSubmit)
        // The total going back to "0" shows the submit finished and the list was cleared.
        TestEnv.waitFor { a.text(R.id.tvTotalBids) == "0" }
        assertEquals(
            listOf(mapOf("open_digit" to "5", "close_panna" to "140"), mapOf("open_panna" to "128", "close_digit" to "3")),
            bids("6").map { it.digits }
        )
        // 10 plus 20 points: 1000 minus 30.
        assertEquals(970.0, user.balance, 0.001)
    }

    @Test fun halfSangamServerRefusesAPannaOutsideTheTables() {
        val a = start(HalfSangamActivity::class.java, 6)
        TestEnv.waitFor { a.text(R.id.tvBalance) == "₹1000" }
        // "121" is outside the pana tables, so the server refuses it.
        a.type(R.id.etOpenDigit, "5"); a.type(R.id.etClosePanna, "121"); a.type(R.id.etOpenPoints, "10"); a.click(R.id.btnAddOpenBid)
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { toast() == "Failed to place bids. Please try again." }
        assertTrue(StubServer.bids.isEmpty())
        // Nothing was placed and nothing was charged.
        assertEquals(1000.0, user.balance, 0.001)
    }

    @Test fun halfSangamClosesAfterTheOpenTime() {
        // "12:00 AM" has always passed, so the screen closes as soon as it starts.
        val a = start(HalfSangamActivity::class.java, 6, open = "12:00 AM")
        assertTrue(a.isFinishing)
        assertEquals("Half Sangam betting is closed. Open session has ended.", toast())
    }

    @Test fun fullSangamPlacesOpenPannaWithClosePanna() {
        val a = start(FullSangamActivity::class.java, 7)
        TestEnv.waitFor { a.text(R.id.tvBalance) == "₹1000" }
        a.type(R.id.etOpenPanna, "128"); a.type(R.id.etClosePanna, "550"); a.type(R.id.etPoints, "10"); a.click(R.id.btnAdd)
        a.click(R.id.btnSubmit)
        TestEnv.waitFor { a.text(R.id.tvTotalBids) == "0" }
        assertEquals(listOf(mapOf("open_panna" to "128", "close_panna" to "550")), bids("7").map { it.digits })
        // One bid of 10 points.
        assertEquals(990.0, user.balance, 0.001)
    }

    /** 220 three-digit panas in all (0 counted as 10, digits non-decreasing), each once, under its digit and type. */
    @Test fun panaTablesHoldEveryPanaOnceUnderItsDigitAndType() {
        // Each pana map is keyed by digit and paired with the gtype of its pana kind: 3 single, 4
        // double, 5 triple.
        val tables = listOf(3 to SinglePanaBulkActivity.SINGLE_PANA_MAP, 4 to DoublePanaBulkActivity.DOUBLE_PANA_MAP, 5 to SPDPTPActivity.TRIPLE_PANA_MAP)
        // Flattens the maps into (pana, digit, gtype) triples.
        val all = tables.flatMap { (t, m) -> m.flatMap { (d, l) -> l.map { Triple(it, d, t) } } }
        assertEquals(220, all.map { it.first }.toSet().size)
        // 220 distinct panas and 220 entries mean no pana appears twice, across maps or within
        // one.
        assertEquals(220, all.size)
        for ((pana, digit, t) in all) {
            // Digit values with '0' as 10, so "100" becomes [1, 10, 10], which is already sorted.
            val v = pana.map { if (it == '0') 10 else it - '0' }
            assertEquals(pana, v.sorted(), v)
            // The digit is the sum mod 10: "100" gives 21, so 1.
            assertEquals(pana, digit, v.sum() % 10)
            // Three different digits give 6 - 3 = 3 (single), two give 4 (double), one gives 5
            // (triple).
            assertEquals(pana, t, 6 - v.toSet().size)
            assertEquals(t, PannaActivity.panaType(pana))
        }
        // SP DP TP's single and double maps must match those of the bulk screens.
        assertEquals(SinglePanaBulkActivity.SINGLE_PANA_MAP, SPDPTPActivity.SINGLE_PANA_MAP)
        assertEquals(DoublePanaBulkActivity.DOUBLE_PANA_MAP, SPDPTPActivity.DOUBLE_PANA_MAP)
    }
}
