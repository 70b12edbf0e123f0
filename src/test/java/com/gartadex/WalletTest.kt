/*
 * Covers the wallet pages end to end against the stub server. Each test starts with a logged-in
 * user holding 1000, reaches a page from Home or builds it directly, and checks toasts, list rows
 * and the stub user's balance, bank map and transactions. Deposits stop at the upi: intent the
 * screen starts for a result. The test then plays the payment app by sending a result back with a
 * response string, so success, pending and cancel can each be checked. Withdraw hours are set on
 * the stub's settings relative to the current clock, so the open and closed cases hold at any
 * time. Transactions are added straight to the stub's list, dated today, so history and passbook
 * pages have rows to show.
 */
package com.gartadex

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gartadex.stubs.StubServer
import com.gartadex.ui.AddFundsActivity
import com.gartadex.ui.AddFundsHistoryActivity
import com.gartadex.ui.BankDetailsActivity
import com.gartadex.ui.PassbookActivity
import com.gartadex.ui.WalletActivity
import com.gartadex.ui.WithdrawFundsActivity
import com.gartadex.ui.WithdrawHistoryActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Wallet, deposits through a UPI app, histories, withdrawals, passbook and bank details, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * Held so tests can read the balance, bank map and transactions directly as the server changes
     * them.
     */
    private lateinit var user: StubServer.User

    @Before fun setUp() {
        TestEnv.setUp()
        // Every test starts logged in with a balance of 1000, so launch opens Home.
        user = TestEnv.loginUser(balance = 1000.0)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun waitToast(text: String) = TestEnv.waitFor { toast() == text }
    /**
     * Adds a server-side transaction for this user, dated today at 10:00, with an empty remark.
     * type is received or paid; mode is deposit, withdraw or bid.
     */
    private fun txn(type: String, mode: String, status: String, amount: Double) =
        StubServer.txns.add(StubServer.Txn(user, type, mode, status, amount, "", StubServer.today(), "10:00"))

    /** Home's wallet icon opens the Wallet page. */
    private fun wallet(): Activity {
        val home = TestEnv.launch()
        home.click(R.id.walletUpiIcon)
        return TestEnv.follow(home)
    }

    /** Taps a Wallet card; the page opens after the card's 150 ms press animation. */
    private fun Activity.card(id: Int): Activity {
        click(id)
        // Steps the main looper by 150 ms so the delayed start has run before follow looks for it.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        return TestEnv.follow(this)
    }

    @Suppress("DEPRECATION")
    private fun Activity.back(): Activity {
        // Back on these pages starts the Wallet page, so follow picks it up.
        onBackPressed()
        return TestEnv.follow(this)
    }

    /** The transaction rows once loaded, as "title amount status". */
    private fun Activity.rows(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rvTransactions)
        // Rows can be read only after the adapter has been set.
        TestEnv.waitFor { rv.adapter != null }
        // Laid out by hand, tall enough for every row, because a RecyclerView makes its row views
        // only during layout.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).map { i ->
            listOf(R.id.tvTxnTitle, R.id.tvTxnAmount, R.id.tvTxnStatus).joinToString(" ") { rv.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    /** Withdraw hours around now (open) or an hour ahead (closed), as "HH:mm". */
    private fun withdrawHours(open: Boolean) {
        // Seconds and nanos are cut so that LocalTime.toString gives plain HH:mm, matching what
        // the page shows.
        val now = LocalTime.now().withSecond(0).withNano(0)
        // Example: at 14:20, open gives 13:20 to 15:20 and closed gives 15:20 to 17:20.
        val from = if (open) now.minusHours(1) else now.plusHours(1)
        StubServer.settings = StubServer.settings!!.copy(withdrawOpenTime = from.toString(), withdrawCloseTime = from.plusHours(2).toString())
    }

    /** An installed UPI app that answers upi:// links. */
    private fun installUpiApp() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Registers a component and makes it answer VIEW intents with the upi scheme, so the
        // screen's lookup finds a payment app. Without this the screen shows "No UPI app found".
        val app = ComponentName("com.phonepe.app", "com.phonepe.app.Pay")
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
    }

    /** The upi: link the screen started for a result: from here the UPI app plays its part. */
    private fun Activity.upiIntent(): Intent {
        var sent: Intent? = null
        TestEnv.waitFor {
            // Drains the started-for-result list, skipping other requests such as permission
            // prompts, until a upi: intent is found.
            sent = generateSequence { shadowOf(this).nextStartedActivityForResult?.intent }.firstOrNull { it.scheme == "upi" }
            sent != null
        }
        return sent!!
    }

    private fun addFunds(): AddFundsActivity {
        val home = TestEnv.launch()
        home.click(R.id.btnAddFunds)
        return TestEnv.follow(home) as AddFundsActivity
    }

    @Test fun walletShowsBalanceAndItsCardsOpenTheirScreens() {
        var w = wallet()
        // The Wallet page shows the balance without a currency sign or grouping: 1000 appears as
        // 1000.00.
        TestEnv.waitFor { w.text(R.id.tvWalletBalance) == "1000.00" }
        // Each card opens its page. Back must return to Wallet, and the next card is clicked on
        // that new Wallet page.
        for ((card, page) in listOf(
            R.id.cardAddFunds to AddFundsActivity::class.java, R.id.cardWithdrawFunds to WithdrawFundsActivity::class.java,
            R.id.cardAddHistory to AddFundsHistoryActivity::class.java, R.id.cardWithdrawHistory to WithdrawHistoryActivity::class.java,
            R.id.cardBankDetails to BankDetailsActivity::class.java
        )) {
            val p = w.card(card)
            assertEquals(page, p.javaClass)
            w = p.back()
            assertEquals(WalletActivity::class.java, w.javaClass)
        }
    }

    @Test fun depositThroughUpiAppCreditsTheWallet() {
        installUpiApp()
        val a = addFunds()
        // The quick-amount button fills the amount field.
        a.click(R.id.btnQuickAmount500)
        assertEquals("500", a.text(R.id.etAmount))
        a.click(R.id.btnSubmitAddFunds)
        val upi = a.upiIntent()
        // The intent targets the installed payment app by package. Its query carries the payee,
        // the amount and INR as currency.
        assertEquals("com.phonepe.app", upi.`package`)
        assertEquals(listOf("payee@upi", "500", "INR"), listOf("pa", "am", "cu").map { upi.data!!.getQueryParameter(it) })
        // The UPI app's part: it pays and returns its response.
        shadowOf(a).receiveResult(upi, Activity.RESULT_OK, Intent().putExtra("response", "txnId=UPI1&responseCode=00&Status=SUCCESS"))
        // responseCode 00 with Status SUCCESS credits the wallet, 1000 + 500 = 1500, and records
        // one successful deposit.
        waitToast("Deposit successful! Balance updated.")
        assertEquals(1500.0, user.balance, 0.001)
        assertEquals(listOf("deposit success 500.0"), StubServer.txns.map { "${it.mode} ${it.status} ${it.amount}" })
    }

    @Test fun pendingUpiPaymentIsRecordedWithoutCredit() {
        installUpiApp()
        val a = addFunds()
        a.type(R.id.etAmount, "300"); a.click(R.id.btnSubmitAddFunds)
        // A SUBMITTED status with code 01 is recorded as pending and leaves the balance at 1000.
        shadowOf(a).receiveResult(a.upiIntent(), Activity.RESULT_OK, Intent().putExtra("response", "txnId=UPI2&responseCode=01&Status=SUBMITTED"))
        waitToast("Deposit recorded. Balance will update shortly.")
        assertEquals(1000.0, user.balance, 0.001)
        assertEquals(listOf("deposit pending 300.0"), StubServer.txns.map { "${it.mode} ${it.status} ${it.amount}" })
    }

    @Test fun depositAmountChecksAndNoUpiApp() {
        val a = addFunds()
        // Each bad amount is refused with its own toast: blank, not a number, under 100, then over
        // 50000.
        for ((amount, message) in listOf(
            "" to "Enter amount", "abc" to "Enter valid amount",
            "50" to "Minimum deposit is ₹100", "60000" to "Maximum deposit is ₹50000"
        )) {
            a.type(R.id.etAmount, amount); a.click(R.id.btnSubmitAddFunds)
            waitToast(message)
        }
        // A valid amount with no payment app installed stops at the toast and records nothing on
        // the server.
        a.type(R.id.etAmount, "500"); a.click(R.id.btnSubmitAddFunds)
        // showedToast checks every toast shown, not only the latest.
        TestEnv.waitFor { ShadowToast.showedToast("No UPI app found") }
        assertTrue(StubServer.txns.isEmpty())
    }

    @Test fun cancelledUpiPaymentAsksForConfirmation() {
        installUpiApp()
        val a = addFunds()
        a.type(R.id.etAmount, "200"); a.click(R.id.btnSubmitAddFunds)
        // The cancel result carries no data, and the screen asks for confirmation instead of
        // crediting.
        shadowOf(a).receiveResult(a.upiIntent(), Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(1000.0, user.balance, 0.001)
        // Confirming with the positive button records the deposit as successful: 1000 + 200 =
        // 1200.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitToast("Deposit successful! Balance updated.")
        assertEquals(1200.0, user.balance, 0.001)
    }

    @Test fun historiesShowSuccessfulDepositsAndWithdrawals() {
        // Deposit history keeps only the successful deposit, and withdrawal history shows the
        // pending withdrawal. The pending deposit and the bid appear in neither.
        txn("received", "deposit", "success", 500.0)
        txn("received", "deposit", "pending", 200.0)
        txn("paid", "withdraw", "pending", 300.0)
        txn("paid", "bid", "success", 10.0)
        val deposits = wallet().card(R.id.cardAddHistory)
        assertEquals(listOf("Deposit +₹500.00 Success"), deposits.rows())
        val withdrawals = deposits.back().card(R.id.cardWithdrawHistory)
        assertEquals(listOf("Withdrawal -₹300.00 Pending"), withdrawals.rows())
    }

    @Test fun emptyHistoriesShowTheirEmptyState() {
        for ((page, title) in listOf(AddFundsHistoryActivity::class.java to "No deposits yet", WithdrawHistoryActivity::class.java to "No withdrawals yet")) {
            // Built directly. With no transactions, each page swaps the list for its empty-state
            // container.
            val a = Robolectric.buildActivity(page).setup().get()
            TestEnv.waitFor { a.findViewById<View>(R.id.emptyTransactionsContainer).visibility == View.VISIBLE }
            assertEquals(title, a.text(R.id.emptyStateTitle))
            assertEquals(View.GONE, a.findViewById<View>(R.id.rvTransactions).visibility)
        }
    }

    @Test fun withdrawalRequestDebitsAndShowsInHistory() {
        withdrawHours(open = true)
        // An account number and one wallet number give the two payout choices awaited below.
        user.bank["account_number"] = "12345678901"
        user.bank["paytm"] = "9999999999"
        val home = TestEnv.launch()
        home.click(R.id.btnWithdraw)
        val w = TestEnv.follow(home)
        TestEnv.waitFor {
            w.text(R.id.tvWithdrawAvailable) == "Available balance: ₹1000.00" && w.findViewById<RadioGroup>(R.id.rgWithdrawPayout).childCount == 2
        }
        // 600 of the 1000 is debited at once, leaving 400. The transaction's remark names the bank
        // payout with its account number.
        w.type(R.id.etWithdrawAmount, "600"); w.click(R.id.btnSubmitWithdraw)
        waitToast("Withdrawal request submitted")
        assertEquals(400.0, user.balance, 0.001)
        TestEnv.waitFor { w.text(R.id.tvWithdrawAvailable) == "Available balance: ₹400.00" }
        assertEquals("bank 12345678901", StubServer.txns.single().remark)
        assertEquals(listOf("Withdrawal -₹600.00 Pending"), w.back().card(R.id.cardWithdrawHistory).rows())
    }

    @Test fun withdrawChecksAmountHoursAndBankDetails() {
        // Checks are tried in the listed order. Only 600, a valid amount within the balance,
        // reaches the hours check, which quotes the open and close times.
        withdrawHours(open = false)
        user.bank["account_number"] = "12345678901"
        var w = Robolectric.buildActivity(WithdrawFundsActivity::class.java).setup().get()
        // Waits until the balance and the close time from settings are both shown, so the hours
        // check uses loaded settings.
        TestEnv.waitFor { w.text(R.id.tvWithdrawAvailable).endsWith("1000.00") && w.text(R.id.tvWithdrawLimits).endsWith(StubServer.settings!!.withdrawCloseTime!!) }
        val hours = "${StubServer.settings!!.withdrawOpenTime} to ${StubServer.settings!!.withdrawCloseTime}"
        for ((amount, message) in listOf(
            "" to "Enter amount", "abc" to "Enter a valid amount", "100" to "Minimum withdrawal is ₹500",
            "60000" to "Maximum withdrawal is ₹50000", "2000" to "Insufficient balance", "600" to "Withdrawals are open from $hours"
        )) {
            w.type(R.id.etWithdrawAmount, amount); w.click(R.id.btnSubmitWithdraw)
            // These checks make no request, so the toast is read at once.
            assertEquals(message, toast())
        }
        withdrawHours(open = true)
        // Hours are now open but no bank details exist, so the request is refused and nothing is
        // debited.
        user.bank.clear()
        w = Robolectric.buildActivity(WithdrawFundsActivity::class.java).setup().get()
        TestEnv.waitFor { w.text(R.id.tvWithdrawAvailable).endsWith("1000.00") && w.text(R.id.tvWithdrawLimits).endsWith(StubServer.settings!!.withdrawCloseTime!!) }
        w.type(R.id.etWithdrawAmount, "600"); w.click(R.id.btnSubmitWithdraw)
        assertEquals("Add your bank details first", toast())
        assertEquals(1000.0, user.balance, 0.001)
    }

    @Test fun passbookListsAllWalletTransactions() {
        txn("received", "deposit", "success", 500.0)
        txn("paid", "withdraw", "pending", 300.0)
        txn("paid", "bid", "success", 10.0)
        val home = TestEnv.launch()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.bottom_passbook
        val p = TestEnv.follow(home)
        assertEquals(PassbookActivity::class.java, p.javaClass)
        // The passbook lists all three types in the reverse of the order they were added.
        assertEquals(listOf("Paid -₹10.00 Success", "Withdrawal -₹300.00 Pending", "Deposit +₹500.00 Success"), p.rows())
    }

    @Test fun bankDetailsLoadEditWalletNumberAndSave() {
        // The stored details include one wallet number and leave the other two wallets empty.
        user.bank.putAll(mapOf("account_holder" to "Test User", "account_number" to "111222333", "ifsc" to "SBIN0000001", "bank_name" to "SBI", "gpay" to "8888888888"))
        val home = TestEnv.launch()
        home.click(R.id.drawerRowBank)
        val b = TestEnv.follow(home)
        TestEnv.waitFor { b.text(R.id.etAccountHolder) == "Test User" }
        // Wallets with no number show "Not Added".
        assertEquals(listOf("Not Added", "Not Added", "8888888888"), listOf(R.id.tvPaytmValue, R.id.tvPhonePeValue, R.id.tvGpayValue).map { b.text(it) })
        // Tapping a wallet card opens a dialog. Its update button writes the number into the card
        // at once, before any save.
        b.click(R.id.cardPaytm)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etDialogPaymentNumber).setText("7777777777")
        dialog.findViewById<View>(R.id.btnDialogPaymentUpdate).performClick()
        assertEquals("7777777777", b.text(R.id.tvPaytmValue))
        // An IFSC typed in lower case is saved upper-cased. The save sends the edited wallet
        // number along with the unchanged one.
        b.type(R.id.etIfsc, "hdfc0001234"); b.click(R.id.btnSaveBank)
        waitToast("Bank details saved successfully")
        assertEquals(listOf("Test User", "HDFC0001234", "7777777777", "8888888888"), listOf("account_holder", "ifsc", "paytm", "gpay").map { user.bank[it] })
    }

    @Test fun bankDetailsSavedAfterAFailedLoadKeepTheStoredWalletNumbers() {
        user.bank["paytm"] = "9999999999"
        // Removing the user makes the load request fail. The page must still hide its loading
        // overlay.
        StubServer.users.remove(user.mobile) // the server refuses the load
        val b = Robolectric.buildActivity(BankDetailsActivity::class.java).setup().get()
        TestEnv.waitFor { b.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        // Restored before saving so the save itself succeeds.
        StubServer.users[user.mobile] = user
        b.type(R.id.etAccountHolder, "Test User"); b.type(R.id.etAccountNumber, "111222333"); b.type(R.id.etIfsc, "SBIN0000001"); b.click(R.id.btnSaveBank)
        waitToast("Bank details saved successfully")
        // The save keeps the stored wallet number, 9999999999, even though the page never loaded
        // it.
        assertEquals(listOf("111222333", "9999999999"), listOf("account_number", "paytm").map { user.bank[it] })
    }

    @Test fun bankDetailsNeedHolderAndElevenCharacterIfsc() {
        val b = Robolectric.buildActivity(BankDetailsActivity::class.java).setup().get()
        TestEnv.waitFor { b.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        // The holder is blank and the IFSC has 10 characters, so the holder error shows first.
        // After the holder is filled, the IFSC length error shows.
        b.type(R.id.etAccountNumber, "111222333"); b.type(R.id.etIfsc, "SBIN000001"); b.click(R.id.btnSaveBank)
        assertEquals("Account holder name is required", b.findViewById<EditText>(R.id.etAccountHolder).error.toString())
        b.type(R.id.etAccountHolder, "Test User"); b.click(R.id.btnSaveBank)
        assertEquals("IFSC code must be 11 characters", b.findViewById<EditText>(R.id.etIfsc).error.toString())
        // Neither attempt reached the server, so the bank map stays empty.
        assertTrue(user.bank.isEmpty())
    }
}
