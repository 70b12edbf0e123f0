package com.gartadex.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/** Every call is a POST named after its method, with a JSON body; replies are snake_case JSON. */
interface ApiService {
    @POST("checkMobile")
    suspend fun checkMobile(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<CheckMobileData>>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<UserData>>

    @POST("register")
    suspend fun register(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<UserData>>

    @POST("getContact")
    suspend fun getContact(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ContactResponse>

    @POST("getSettings")
    suspend fun getSettings(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<SettingsData>>

    @POST("getWalletBalance")
    suspend fun getWalletBalance(@Body body: Map<String, @JvmSuppressWildcards String>): Response<WalletResponse>

    @POST("getGames")
    suspend fun getGames(@Body body: Map<String, @JvmSuppressWildcards String>): Response<GamesResponse>

    @POST("getGameNameBySegment/{segment}")
    suspend fun getGameNameBySegment(@Path("segment") segment: Int): Response<GamesResponse>

    @POST("getResults")
    suspend fun getResults(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<ResultsData>>

    @POST("getNotifications")
    suspend fun getNotifications(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<NotificationsData>>

    @POST("getGameRates")
    suspend fun getGameRates(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<GameRatesData>>

    @POST("getBidHistory")
    suspend fun getBidHistory(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<BidHistoryData>>

    @POST("getUsedDigits")
    suspend fun getUsedDigits(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<UsedDigitsData>>

    // The reply is read as a Map holding "success" and "message".
    @POST("placeBid")
    suspend fun placeBid(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<Any>

    @POST("getProfile")
    suspend fun getProfile(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<ProfileData>>

    @POST("updateProfile")
    suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<Any>>

    @POST("getBankDetails")
    suspend fun getBankDetails(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<BankData>>

    @POST("saveBankDetails")
    suspend fun saveBankDetails(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<Any>>

    @POST("createDeposit")
    suspend fun createDeposit(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<Any>>

    @POST("getWalletHistory")
    suspend fun getWalletHistory(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<TransactionsData>>

    @POST("getWithdrawalHistory")
    suspend fun getWithdrawalHistory(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<TransactionsData>>

    // Keys: mobile, amount, payout_method, payout_number.
    @POST("requestWithdrawal")
    suspend fun requestWithdrawal(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<Any>>

    // Keys: mobile, current_password, new_password.
    @POST("changePassword")
    suspend fun changePassword(@Body body: Map<String, @JvmSuppressWildcards String>): Response<ApiResponse<Any>>
}
