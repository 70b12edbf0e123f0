// Stand-in for the app's backend server, which cannot be had: a small in-memory server that
// answers every ApiService call over HTTP on this machine, for tests and local runs.
package com.gartadex.stubs

import com.gartadex.network.BankData
import com.gartadex.network.BidDigits
import com.gartadex.network.BidHistoryData
import com.gartadex.network.BidItem
import com.gartadex.network.CheckMobileData
import com.gartadex.network.ContactData
import com.gartadex.network.Game
import com.gartadex.network.GameRateItem
import com.gartadex.network.GameRatesData
import com.gartadex.network.GamesData
import com.gartadex.network.NotificationItem
import com.gartadex.network.NotificationsData
import com.gartadex.network.ProfileData
import com.gartadex.network.ResultItem
import com.gartadex.network.ResultsData
import com.gartadex.network.SettingsData
import com.gartadex.network.Transaction
import com.gartadex.network.TransactionsData
import com.gartadex.network.UsedDigitsData
import com.gartadex.network.UserData
import com.gartadex.network.WalletData
import com.gartadex.ui.PannaActivity
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Conventions (the same as RetrofitClient's): every call is `POST /<methodName>` with a JSON
 * body, except `POST /getGameNameBySegment/<n>`; JSON field names are snake_case; every reply is
 * `{"success": bool, "message": str|null, "data": {...}}`.
 *
 * Accounts, wallet, bids, deposits, withdrawals, bank, profile and notifications are kept here;
 * games, results, rates, contact and settings are data the server is given ([seed], [result]);
 * declaring a result with [result] settles the bids it decides and pays the winners.
 */
object StubServer {
    class User(val id: Int, val mobile: String, var name: String, var password: String, var balance: Double, var active: Boolean) {
        var email: String? = null
        var firebaseToken: String? = null
        val joined: String = LocalDate.now().toString()
        val bank = mutableMapOf<String, String>()
    }

    class Bid(
        val user: User, val game: String, val type: String, val session: String, val amount: Double,
        val digits: Map<String, String>, val market: String?, val date: String, val time: String, val timestamp: Long
    ) {
        var settled = false
    }

    class Txn(val user: User, val type: String, val mode: String, val status: String, val amount: Double, val remark: String, val date: String, val time: String)

    class Note(val id: Int, val userId: Int, val title: String, val message: String, val createdAt: String)

    private class Reply(val success: Boolean, val message: String?, val data: Any?)

    val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val digitKeys = listOf("open_digit", "close_digit", "open_panna", "close_panna")
    // getGameNameBySegment(n) lists the games of the n-th market type.
    private val segments = listOf("Market", "starline", "galidesawar")

    val users = linkedMapOf<String, User>()
    val bids = mutableListOf<Bid>()
    val txns = mutableListOf<Txn>()
    val notes = mutableListOf<Note>()

    // Data the server is given.
    val games = mutableMapOf<String, List<Game>>()
    val results = mutableMapOf<String, MutableList<ResultItem>>()
    var rates: List<GameRateItem> = emptyList()
    var contact: ContactData? = null
    var settings: SettingsData? = null

    private var server: HttpServer? = null
    private var baseUrl = ""

    /** Starts the server once (later calls return the same address) and loads the seed. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            reset()
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
            baseUrl = "http://127.0.0.1:${server!!.address.port}/"
        }
        return baseUrl
    }

    /** Forgets every account, bid, transaction and notice, and reloads stubs/seed.json if present. */
    @Synchronized
    fun reset() {
        users.clear(); bids.clear(); txns.clear(); notes.clear()
        games.clear(); results.clear(); rates = emptyList(); contact = null; settings = null
        File("stubs/seed.json").takeIf { it.exists() }?.let { seed(it.readText()) }
    }

    /** Sets the data sections present in [json]: games, results, rates, contact, settings. */
    @Synchronized
    fun seed(json: String) {
        val o = gson.fromJson(json, JsonObject::class.java)
        o["games"]?.let { games.clear(); games.putAll(gson.fromJson(it, object : TypeToken<Map<String, List<Game>>>() {}.type)) }
        o["results"]?.let { r ->
            results.clear()
            gson.fromJson<Map<String, List<ResultItem>>>(r, object : TypeToken<Map<String, List<ResultItem>>>() {}.type)
                .forEach { (date, list) -> results[date] = list.toMutableList() }
        }
        o["rates"]?.let { rates = gson.fromJson(it, object : TypeToken<List<GameRateItem>>() {}.type) }
        o["contact"]?.let { contact = gson.fromJson(it, ContactData::class.java) }
        o["settings"]?.let { settings = gson.fromJson(it, SettingsData::class.java) }
    }

    @Synchronized
    fun addUser(mobile: String, balance: Double = 0.0, password: String = "1234", name: String = "Test User", active: Boolean = true): User =
        User(users.size + 1, mobile, name, password, balance, active).also { users[mobile] = it }

    /** Declares (or replaces) the result of [game] on [date]; null halves are not declared yet. */
    @Synchronized
    fun result(game: String, openPanna: String? = null, openDigit: String? = null, closePanna: String? = null, closeDigit: String? = null, date: String = today()) {
        val item = mapOf("game_name" to game, "open_panna" to openPanna, "open_digit" to openDigit, "close_panna" to closePanna, "close_digit" to closeDigit)
        val list = results.getOrPut(date) { mutableListOf() }
        list.removeAll { it.gameName.equals(game, true) }
        list.add(gson.fromJson(gson.toJson(item), ResultItem::class.java))
        // Bids this declaration decides are settled once: a winning bid pays into the wallet.
        for (bid in bids.filter { !it.settled && it.date == date && it.game.equals(game, true) }) {
            val outcome = bidItem(bid)
            if (outcome.status == "placed") continue
            bid.settled = true
            val win = outcome.winningAmount!!.toDouble()
            if (win > 0) {
                bid.user.balance += win
                txn(bid.user, "received", "winning", "success", win, "${bid.game} win")
            }
        }
    }

    @Synchronized
    fun addNotice(mobile: String, title: String, message: String) {
        notes.add(Note(notes.size + 1, users.getValue(mobile).id, title, message, now("yyyy-MM-dd HH:mm")))
    }

    fun today(): String = LocalDate.now().toString()

    private fun now(pattern: String) = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))

    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val parts = ex.requestURI.path.trim('/').split('/')
        val (code, reply) = try {
            val body: Map<String, Any?> = if (text.isBlank()) emptyMap() else gson.fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type)
            synchronized(this) { route(parts[0], parts.getOrNull(1), body) }?.let { 200 to it } ?: (404 to fail("Unknown method"))
        } catch (e: Exception) {
            500 to fail(e.toString())
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // Numbers arrive from Gson as Double: 100.0 is read back as "100".
    private fun Map<String, Any?>.s(key: String): String? = when (val v = this[key]) {
        null -> null
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    private fun ok(data: Any?, message: String? = null) = Reply(true, message, data)
    private fun fail(message: String) = Reply(false, message, null)

    private fun route(method: String, arg: String?, b: Map<String, Any?>): Reply? {
        val user = b.s("mobile")?.trim()?.let { users[it] }
        when (method) {
            "checkMobile" -> return ok(CheckMobileData(user != null, user?.let { if (it.active) "Active" else "Inactive" }, user?.name))
            "register" -> {
                val mobile = b.s("mobile") ?: return fail("Mobile number required")
                if (mobile in users) return fail("Mobile number already registered")
                return ok(userData(addUser(mobile, 0.0, b.s("password") ?: "", b.s("name") ?: "").also { it.firebaseToken = b.s("firebase_token") }), "Registration successful")
            }
            "login" -> return when {
                user == null -> fail("Mobile number not registered")
                user.password != b.s("password") -> fail("Invalid password")
                !user.active -> fail("Account inactive")
                else -> ok(userData(user.also { it.firebaseToken = b.s("firebase_token") }), "Login successful")
            }
            "getContact" -> return ok(contact)
            "getSettings" -> return ok(settings)
            "getGames" -> return ok(GamesData(gamesOf(b.s("market_type"))))
            "getGameNameBySegment" -> return ok(GamesData(gamesOf(segments.getOrNull((arg?.toIntOrNull() ?: 0) - 1))))
            "getResults" -> {
                val limit = b.s("limit")?.toIntOrNull() ?: Int.MAX_VALUE
                return ok(ResultsData(results[b.s("date") ?: today()].orEmpty().take(limit)))
            }
            "getGameRates" -> return if (rates.isEmpty()) fail("Game rates not set") else ok(GameRatesData(rates))
            "getNotifications" -> {
                val lastSeen = b.s("last_seen_id")?.toIntOrNull() ?: 0
                val mine = notes.filter { it.userId == b.s("user_id")?.toIntOrNull() }.sortedByDescending { it.id }
                val items = mine.map { NotificationItem(it.title, it.message, it.createdAt, it.id <= lastSeen) }
                return ok(NotificationsData(mine.count { it.id > lastSeen }, items, mine.maxOfOrNull { it.id } ?: 0))
            }
        }
        // Everything below acts on an account.
        if (method !in accountMethods) return null
        user ?: return fail("User not found")
        when (method) {
            "getWalletBalance" -> return ok(WalletData(money(user.balance)))
            "placeBid" -> {
                val amount = b.s("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: return fail("Invalid amount")
                if (amount > user.balance) return fail("Insufficient balance")
                val game = b.s("game_name") ?: return fail("Game required")
                val type = b.s("game_type") ?: ""
                val digits = digitKeys.mapNotNull { k -> b.s(k)?.let { k to it } }.toMap()
                badPanaBid(type, digits)?.let { return fail(it) }
                user.balance -= amount
                val market = games.entries.firstOrNull { e -> e.value.any { it.gameName.equals(game, true) } }?.key
                bids.add(Bid(user, game, type, (b.s("session") ?: "").lowercase(), amount, digits, market, today(), now("HH:mm"), System.currentTimeMillis()))
                txn(user, "paid", "bid", "success", amount, "$game ${digits.values.joinToString("-")}")
                return ok(WalletData(money(user.balance)), "Bid placed successfully")
            }
            "getUsedDigits" -> {
                val type = b.s("game_type")
                val mine = bids.filter {
                    it.user == user && it.game.equals(b.s("game_name"), true) && it.date == today() && (type == null || it.type == type)
                }
                return ok(UsedDigitsData(usedDigits(mine, "open"), usedDigits(mine, "close")))
            }
            "getBidHistory" -> {
                val date = b.s("date") ?: today()
                val market = b.s("market_type")
                val mine = bids.filter { it.user == user && it.date == date && (market == null || market.equals(it.market, true)) }
                return ok(BidHistoryData(mine.sortedByDescending { it.timestamp }.map { bidItem(it) }))
            }
            "createDeposit" -> {
                val amount = b.s("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: return fail("Invalid amount")
                val status = b.s("status") ?: "pending"
                if (status == "success") user.balance += amount
                txn(user, "received", "deposit", status, amount, "UTR ${b.s("utr") ?: ""}")
                return ok(WalletData(money(user.balance)), "Deposit recorded")
            }
            "requestWithdrawal" -> {
                val amount = b.s("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: return fail("Invalid amount")
                if (amount > user.balance) return fail("Insufficient balance")
                user.balance -= amount
                txn(user, "paid", "withdraw", "pending", amount, "${b.s("payout_method") ?: ""} ${b.s("payout_number") ?: ""}".trim())
                return ok(WalletData(money(user.balance)), "Withdrawal request submitted")
            }
            "getWalletHistory", "getWithdrawalHistory" -> {
                val limit = b.s("limit")?.toIntOrNull() ?: Int.MAX_VALUE
                val mine = txns.filter { it.user == user && (method == "getWalletHistory" || it.mode == "withdraw") }
                return ok(TransactionsData(mine.asReversed().take(limit).map { Transaction(it.type, it.mode, it.status, money(it.amount), it.remark, it.date, it.time) }))
            }
            "getBankDetails" -> return ok(user.bank.let { BankData(it["account_holder"], it["account_number"], it["ifsc"], it["bank_name"], it["paytm"], it["phonepe"], it["gpay"]) })
            "saveBankDetails" -> {
                for (k in listOf("account_holder", "account_number", "ifsc", "bank_name", "paytm", "phonepe", "gpay")) b.s(k)?.let { user.bank[k] = it }
                return ok(null, "Bank details saved")
            }
            "getProfile" -> return ok(ProfileData(user.name, user.email, user.joined, if (user.active) "Active" else "Inactive"))
            "updateProfile" -> {
                b.s("name")?.let { user.name = it }
                b.s("email")?.let { user.email = it }
                return ok(null, "Profile updated")
            }
            else -> { // changePassword
                if (b.s("current_password") != user.password) return fail("Current password is incorrect")
                user.password = b.s("new_password")?.takeIf { it.isNotEmpty() } ?: return fail("New password required")
                return ok(null, "Password changed")
            }
        }
    }

    private val accountMethods = setOf(
        "getWalletBalance", "placeBid", "getUsedDigits", "getBidHistory", "createDeposit", "requestWithdrawal", "getWalletHistory",
        "getWithdrawalHistory", "getBankDetails", "saveBankDetails", "getProfile", "updateProfile", "changePassword"
    )

    private fun userData(u: User) = UserData(u.name, u.mobile, u.id, money(u.balance))

    private fun gamesOf(marketType: String?) = games.entries.firstOrNull { it.key.equals(marketType, true) }?.value.orEmpty()

    private fun txn(user: User, type: String, mode: String, status: String, amount: Double, remark: String) {
        txns.add(Txn(user, type, mode, status, amount, remark, today(), now("HH:mm")))
    }

    /**
     * Pana bids (game_type 3 SP, 4 DP, 5 TP) carry one panna of that type; half sangam (6) carries
     * open_digit + close_panna or open_panna + close_digit, full sangam (7) open_panna + close_panna.
     * Pannas are checked against the app's own tables ([PannaActivity.panaType]).
     */
    private fun badPanaBid(type: String, digits: Map<String, String>): String? {
        val shapes = when (type) {
            "3", "4", "5" -> listOf(setOf("open_panna"), setOf("close_panna"))
            "6" -> listOf(setOf("open_digit", "close_panna"), setOf("open_panna", "close_digit"))
            "7" -> listOf(setOf("open_panna", "close_panna"))
            else -> return null
        }
        if (digits.keys !in shapes) return "Invalid bid"
        if (digits.any { (k, v) -> k.endsWith("_digit") && (v.length != 1 || !v[0].isDigit()) }) return "Invalid digit"
        val pannaTypes = digits.filterKeys { it.endsWith("_panna") }.values.map { PannaActivity.panaType(it)?.toString() }
        val sangam = type == "6" || type == "7"
        return if (pannaTypes.any { it == null || (!sangam && it != type) }) "Invalid panna" else null
    }

    // The single digit a bid covers in a session: its digit, or the last digit of its panna's sum.
    private fun usedDigits(list: List<Bid>, session: String) = list.filter { it.session == session }.mapNotNull { bid ->
        bid.digits["${session}_digit"] ?: bid.digits["${session}_panna"]?.let { p -> (p.sumOf { it.digitToInt() } % 10).toString() }
    }.distinct()

    /**
     * A bid is decided once the result halves its keys name are declared: it wins when every key
     * matches (a jodi's open_digit matches the open and close digits together) and then pays
     * amount * win / bet of the rate with its game_type.
     */
    private fun bidItem(bid: Bid): BidItem {
        val r = results[bid.date]?.lastOrNull { it.gameName.equals(bid.game, true) }
        fun declared(v: String?) = v?.takeIf { it.isNotBlank() && it != "-" && it != "---" }
        val expected = bid.digits.mapValues { (k, _) ->
            when (k) {
                "open_digit" -> declared(r?.openDigit)?.let { o -> if (bid.type == "2") declared(r?.closeDigit)?.let { o + it } else o }
                "close_digit" -> declared(r?.closeDigit)
                "open_panna" -> declared(r?.openPanna)
                else -> declared(r?.closePanna)
            }
        }
        val decided = expected.isNotEmpty() && expected.values.all { it != null }
        val won = decided && expected.all { (k, v) -> bid.digits[k] == v }
        val rate = rates.firstOrNull { it.gameType == bid.type }
        val win = if (won && rate != null) bid.amount * rate.win.replace(",", "").toDouble() / rate.bet.toDouble() else 0.0
        val d = bid.digits
        return BidItem(
            bid.game, bid.type, bid.session, BidDigits(d["open_digit"], d["close_digit"], d["open_panna"], d["close_panna"]),
            money(bid.amount), if (!decided) "placed" else if (won) "win" else "loss", money(win), bid.date, bid.time, bid.timestamp
        )
    }
}

/** Start command: serves on 127.0.0.1 (port from the first argument, default 8080) with stubs/seed.json. */
fun main(args: Array<String>) {
    println("Stub server at " + StubServer.start(args.firstOrNull()?.toInt() ?: 8080))
}
