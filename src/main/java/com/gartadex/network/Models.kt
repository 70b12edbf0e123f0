package com.gartadex.network

// Every reply: {"success": bool, "message": str|null, "data": {...}}.
data class ApiResponse<T>(val success: Boolean, val message: String?, val data: T?)

typealias WalletResponse = ApiResponse<WalletData>
typealias ContactResponse = ApiResponse<ContactData>

data class GamesResponse(val success: Boolean, val message: String?, val data: GamesData)

data class LoginRequest(val mobile: String, val password: String, val firebase_token: String?)

data class UserData(val name: String?, val mobile: String?, val userId: Int, val balance: String?)

data class CheckMobileData(val exists: Boolean?, val status: String?, val name: String?)

data class ContactData(
    val whatsapp: String?,
    val phone: String?,
    val telegram: String?,
    val noticeBoard: String?,
    val upiId: String?,
    val manualUpi: String?
)

data class SettingsData(
    val shareLink: String?,
    val website: String?,
    val minDeposit: String?,
    val maxDeposit: String?,
    val minWithdraw: String?,
    val maxWithdraw: String?,
    val minTransfer: String?,
    val maxTransfer: String?,
    val minBid: String?,
    val maxBid: String?,
    val welcomeBonus: String?,
    val withdrawOpenTime: String?,
    val withdrawCloseTime: String?,
    val noticeboard: String?,
    val phone: String?
)

// The balance is text and may hold thousands separators.
data class WalletData(val balance: String?)

data class GamesData(val games: List<Game>)

data class ResultsData(val results: List<ResultItem>?)

data class NotificationsData(val unreadCount: Int?, val notifications: List<NotificationItem>?, val maxId: Int?)

data class NotificationItem(val title: String?, val message: String?, val createdAt: String?, val isRead: Boolean?)

// gameType is the code the bids send ("1" Single Digit ... "7" Full Sangam).
data class GameRateItem(val name: String, val bet: String, val win: String, val gameType: String)

data class GameRatesData(val rates: List<GameRateItem>?)

data class BidDigits(val openDigit: String?, val closeDigit: String?, val openPanna: String?, val closePanna: String?)

data class BidItem(
    val game: String?,
    val gameType: String?,
    val session: String?,
    val digits: BidDigits?,
    val amount: String?,
    val status: String?,
    val winningAmount: String?,
    val date: String?,
    val time: String?,
    val timestamp: Long?
)

data class BidHistoryData(val bids: List<BidItem>?)

data class UsedDigitsData(val openDigits: List<String>?, val closeDigits: List<String>?)

data class ProfileData(val name: String?, val email: String?, val joinedDate: String?, val status: String?)

data class BankData(
    val accountHolder: String?,
    val accountNumber: String?,
    val ifsc: String?,
    val bankName: String?,
    val paytm: String?,
    val phonepe: String?,
    val gpay: String?
)

data class Transaction(
    val type: String?,
    val mode: String?,
    val status: String?,
    val amount: String?,
    val remark: String?,
    val date: String?,
    val time: String?
)

data class TransactionsData(val items: List<Transaction>?)
