/*
 * Robolectric tests that drive the single digit, single digit bulk, jodi and jodi bulk screens by
 * typing into fields and clicking buttons. Each test logs a user into StubServer through TestEnv,
 * opens a screen with the intent extras that open builds, and polls with TestEnv.waitFor wherever
 * the screen works asynchronously. Results are checked from three places: the latest toast, the
 * user's balance in StubServer.users, and the bids recorded in StubServer.bids. The tests cover
 * adding and deleting bids, local checks on digits and points, a balance refusal, session timing
 * for main, Gali Disawar and Starline markets, and retrying after the server refuses a bid partway
 * through.
 */
package com.gartadex

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.stubs.StubServer
import com.gartadex.ui.JodiActivity
import com.gartadex.ui.JodiBulkActivity
import com.gartadex.ui.SingleDigitActivity
import com.gartadex.ui.SingleDigitBulkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The digit and jodi bid screens, started as GamePlayActivity starts them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DigitJodiBidTest {
    // Market times are read against the device clock: "12:00 AM" has passed, "11:59 PM" has not.
    private val past = "12:00 AM"
    /**
     * The default open and close times are the last minutes of the day, so both sessions are
     * normally still ahead when a test runs.
     */
    private val later = "11:58 PM"
    private val latest = "11:59 PM"
    /**
     * The key under which loginUser stores the user in StubServer.users, read back by balance().
     */
    private val mobile = "9876543210"

    @Before
    fun setUp() = TestEnv.setUp()

    /**
     * Puts on the intent the extras a bid screen reads: market name, game type label, gtype
     * number, session times and the Starline and Gali Disawar flags. setup() takes the activity
     * through create, start and resume.
     */
    private fun <T : Activity> open(cls: Class<T>, gtype: Int, openTime: String = later, closeTime: String = latest,
                                   starline: Boolean = false, gali: Boolean = false): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("game_name", "KALYAN").putExtra("game_type", cls.simpleName).putExtra("gtype", gtype)
            .putExtra("open_time", openTime).putExtra("close_time", closeTime).putExtra("close_session_only", false)
            .putExtra("is_starline", starline).putExtra("is_gali_disawar", gali)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    private fun waitToast(text: String) = TestEnv.waitFor { toast() == text }
    private fun balance() = StubServer.users.getValue(mobile).balance
    /**
     * Each bid becomes "type session digits amount", for example "1 open {open_digit=5} 100.0".
     */
    private fun placed() = StubServer.bids.map { "${it.type} ${it.session} ${it.digits} ${it.amount}" }

    /**
     * A screen finishes only after a successful submit, so waiting on isFinishing waits for the
     * server to accept every bid.
     */
    private fun Activity.submitAndWaitFinish() {
        click(R.id.btnSubmit)
        TestEnv.waitFor { isFinishing }
    }

    private fun SingleDigitActivity.addDigit(digit: String, points: String) {
        type(R.id.etDigit, digit); type(R.id.etPoints, points); click(R.id.btnAdd)
    }

    /**
     * Three bids are added across the open and close sessions, and the third (digit 3, 10 points)
     * is deleted from its list row. Only 100 + 50 is debited, leaving 1000 − 150 = 850.
     */
    @Test
    fun singleDigitBidsInBothSessionsAreDebitedAndRecorded() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(SingleDigitActivity::class.java, 1)
        TestEnv.waitFor { a.findViewById<TextView>(R.id.tvBalance).text == "₹1000" }
        a.addDigit("5", "100")
        TestEnv.waitFor { a.bids.size == 1 }
        a.click(R.id.btnCloseSession)
        a.addDigit("7", "50")
        TestEnv.waitFor { a.bids.size == 2 }
        a.addDigit("3", "10")
        TestEnv.waitFor { a.bids.size == 3 }
        val rv = a.findViewById<RecyclerView>(R.id.rvBids)
        // Measuring and laying out the list makes it bind rows, so a view holder exists at
        // position 2.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.btnDelete).performClick()
        assertEquals(listOf("5", "7"), a.bids.map { it.digit })
        a.submitAndWaitFinish()
        assertEquals("Bids placed successfully", toast())
        assertEquals(850.0, balance(), 0.0)
        assertEquals(listOf("1 open {open_digit=5} 100.0", "1 close {close_digit=7} 50.0"), placed())
    }

    /**
     * Three selected digits times 20 points makes 60, so 1000 − 60 = 940. The bulk screen adds
     * bids synchronously, which is why the size is asserted without waiting.
     */
    @Test
    fun singleDigitBulkAddsOneBidPerSelectedDigit() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(SingleDigitBulkActivity::class.java, 1)
        for (id in listOf(R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit9)) a.click(id)
        a.type(R.id.etPoints, "20")
        a.click(R.id.btnAdd)
        assertEquals(3, a.bids.size)
        a.submitAndWaitFinish()
        assertEquals(940.0, balance(), 0.0)
        assertEquals(listOf("{open_digit=1}", "{open_digit=2}", "{open_digit=9}"), StubServer.bids.map { it.digits.toString() })
    }

    /**
     * A single typed digit "7" is sent as "07". The two bids cost 50 + 30 = 80, leaving 920, and
     * both go to the open session.
     */
    @Test
    fun jodiBidsArePaddedAndPlacedInTheOpenSession() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(JodiActivity::class.java, 2)
        a.type(R.id.etJodi, "7"); a.type(R.id.etPoints, "50"); a.click(R.id.btnAdd)
        waitToast("Bid added")
        a.type(R.id.etJodi, "42"); a.type(R.id.etPoints, "30"); a.click(R.id.btnAdd)
        TestEnv.waitFor { a.findViewById<TextView>(R.id.tvTotalBids).text == "2" }
        a.submitAndWaitFinish()
        assertEquals(920.0, balance(), 0.0)
        assertEquals(listOf("2 open {open_digit=07} 50.0", "2 open {open_digit=42} 30.0"), placed())
    }

    /**
     * "12" is added on typing, "5" is added with the button and padded to "05", and a second "12"
     * is refused. Two chips at 25 points each make 50, leaving 950.
     */
    @Test
    fun jodiBulkChipsRefuseDuplicatesAndShareOnePointsValue() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(JodiBulkActivity::class.java, 2)
        a.type(R.id.etJodi, "12") // two characters add the chip by themselves
        a.type(R.id.etJodi, "5"); a.click(R.id.btnAddJodi)
        a.type(R.id.etJodi, "12")
        assertEquals("Jodi 12 already added", toast())
        a.type(R.id.etPoints, "25")
        assertEquals("2 Jodis x ₹25 = ₹50", a.findViewById<TextView>(R.id.tvTotalPreview).text.toString())
        a.submitAndWaitFinish()
        assertEquals("2 bids placed successfully!", toast())
        assertEquals(950.0, balance(), 0.0)
        assertEquals(listOf("{open_digit=12}", "{open_digit=05}"), StubServer.bids.map { it.digits.toString() })
    }

    /**
     * The server shows a balance of 99.999 as 100.00, so a screen's check passes two bids of 50 and the server
     * refuses the second; after a top-up, submitting again sends only that one.
     */
    @Test
    fun afterABidIsRefusedMidwaySubmittingAgainSendsOnlyTheBidsNotPlaced() {
        // The user starts with no balance; each screen run below sets it to 99.999 itself.
        val user = TestEnv.loginUser(mobile, 0.0)
        val screens = listOf(
            { open(SingleDigitActivity::class.java, 1).apply { addDigit("5", "50"); TestEnv.waitFor { bids.size == 1 }; addDigit("7", "50"); TestEnv.waitFor { bids.size == 2 } } },
            { open(SingleDigitBulkActivity::class.java, 1).apply { click(R.id.btnDigit5); click(R.id.btnDigit7); type(R.id.etPoints, "50"); click(R.id.btnAdd) } },
            { open(JodiActivity::class.java, 2).apply { for (jodi in listOf("55", "77")) { type(R.id.etJodi, jodi); type(R.id.etPoints, "50"); click(R.id.btnAdd) }
                TestEnv.waitFor { findViewById<TextView>(R.id.tvTotalBids).text == "2" } } },
            { open(JodiBulkActivity::class.java, 2).apply { type(R.id.etJodi, "55"); type(R.id.etJodi, "77"); type(R.id.etPoints, "50") } },
        )
        for (screen in screens) {
            // Bids and toasts are cleared on every pass, so each screen's counts and refusal toast
            // are its own.
            StubServer.bids.clear(); user.balance = 99.999; ShadowToast.reset()
            val a = screen()
            a.click(R.id.btnSubmit)
            // Matches only the end of the toast, since the refusal text may carry a prefix.
            TestEnv.waitFor { toast()?.endsWith("Insufficient balance") == true }
            // The first 50 is accepted, leaving 49.999, and the second is refused.
            assertEquals(a.javaClass.simpleName, 1, StubServer.bids.size)
            // The balance becomes 149.999, enough for the one bid still pending.
            user.balance += 100
            a.submitAndWaitFinish()
            // Two distinct digit values prove the retry sent the bid not placed, rather than the
            // first bid again.
            assertEquals(a.javaClass.simpleName, 2, StubServer.bids.map { it.digits.values.single() }.toSet().size)
            assertEquals(a.javaClass.simpleName, 2, StubServer.bids.size)
        }
    }

    @Test
    fun digitAndPointsAreCheckedBeforeABidIsAdded() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(SingleDigitActivity::class.java, 1)
        // The pairs test, in order: an empty digit, two digits, zero points, points below the
        // minimum of 10, and points above the maximum of 10000.
        val refusals = listOf(
            "" to "10", "12" to "10", "4" to "0", "4" to "9", "4" to "10001"
        ).map { (digit, points) ->
            a.addDigit(digit, points)
            TestEnv.waitFor { toast() != null }
            // Resetting after each read makes the next iteration wait for a fresh toast instead of
            // finding the previous one.
            toast().also { ShadowToast.reset() }
        }
        assertEquals(listOf("Please enter a digit", "Please enter a single digit (0-9)", "Please enter valid points",
            "Minimum bid is 10", "Maximum bid is 10000"), refusals)
        assertTrue(a.bids.isEmpty())
    }

    @Test
    fun submitBeyondTheBalanceIsRefusedAndNothingIsPlaced() {
        // A 100-point bid against a balance of 50 must be refused before anything reaches the
        // server.
        TestEnv.loginUser(mobile, 50.0)
        val a = open(SingleDigitActivity::class.java, 1)
        a.addDigit("5", "100")
        TestEnv.waitFor { a.bids.size == 1 }
        a.click(R.id.btnSubmit)
        waitToast("Insufficient balance. Available: ₹50.00")
        assertFalse(a.isFinishing)
        assertEquals(50.0, balance(), 0.0)
        assertTrue(StubServer.bids.isEmpty())
    }

    /**
     * With the open time already passed, a single digit screen starts in the Close session and
     * refuses a switch to Open. A jodi screen finishes at once, because jodi needs the Open
     * session. A Gali Disawar jodi with both times past also finishes, with its own message.
     */
    @Test
    fun aSessionWhoseTimeHasPassedIsRefused() {
        TestEnv.loginUser(mobile, 1000.0)
        val sd = open(SingleDigitActivity::class.java, 1, openTime = past)
        assertEquals("Close", sd.selectedSession)
        sd.click(R.id.btnOpenSession)
        assertEquals("Open session closed at 12:00 AM", toast())
        assertEquals("Close", sd.selectedSession)

        val jodi = open(JodiActivity::class.java, 2, openTime = past)
        assertTrue(jodi.isFinishing)
        assertEquals("Jodi betting requires Open session. Market is closed.", toast())
        val gali = open(JodiActivity::class.java, 2, openTime = past, closeTime = past, gali = true)
        assertTrue(gali.isFinishing)
        assertEquals("This Gali Disawar market is closed", toast())
    }

    /**
     * For Gali Disawar a past open time does not close the market: bids are taken until the close
     * time, and the timer is still running.
     */
    @Test
    fun galiJodiTakesBidsAfterTheOpenTimeUntilTheCloseTime() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(JodiActivity::class.java, 2, openTime = past, gali = true)
        assertFalse(a.findViewById<TextView>(R.id.tvTimer).text == "00:00:00")
        a.type(R.id.etJodi, "88"); a.type(R.id.etPoints, "10"); a.click(R.id.btnAdd)
        waitToast("Bid added")
        a.submitAndWaitFinish()
        assertEquals(listOf("2 open {open_digit=88} 10.0"), placed())
    }

    /**
     * On Starline, the bulk screen stays in the Open session even after the close-session button
     * is tapped, and the screen is not closed by an open time equal to the close time.
     */
    @Test
    fun starlineBulkKeepsTheOpenSession() {
        TestEnv.loginUser(mobile, 1000.0)
        val a = open(SingleDigitBulkActivity::class.java, 1, openTime = latest, closeTime = latest, starline = true)
        a.click(R.id.btnDigit4); a.type(R.id.etPoints, "10"); a.click(R.id.btnAdd)
        assertFalse(a.isFinishing)
        assertEquals(listOf("Open"), a.bids.map { it.type })
        a.click(R.id.btnCloseSession)
        assertEquals("Open", a.selectedSession)
    }
}
