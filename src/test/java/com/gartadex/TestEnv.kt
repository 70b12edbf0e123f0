package com.gartadex

import android.app.Activity
import android.app.Application
import android.content.Context
import com.gartadex.stubs.StubServer
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Shared test set-up: the stub server, Firebase's start, a logged-in user, and waiting for async work. */
object TestEnv {
    private var firebaseStartedFor: Application? = null

    /** Points the app at the stub server with fresh state (seed data only) and starts Firebase once per test. */
    fun setUp() {
        System.setProperty("api.base_url", StubServer.start())
        StubServer.reset()
        val app = RuntimeEnvironment.getApplication()
        if (firebaseStartedFor !== app) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.gartadex.firebaseinitprovider")
            firebaseStartedFor = app
        }
    }

    /** Registers [mobile] on the server with [balance] and stores it in the app's prefs as logged in. */
    fun loginUser(mobile: String = "9876543210", balance: Double = 1000.0, name: String = "Test User"): StubServer.User {
        val user = StubServer.addUser(mobile, balance, name = name)
        RuntimeEnvironment.getApplication().getSharedPreferences("reddymatka_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_name", name)
            .putString("user_mobile", mobile)
            .putInt("user_id", user.id)
            .putBoolean("is_logged_in", true)
            .commit()
        return user
    }

    /** Runs the main looper until [cond] holds; the app's requests run on IO threads over real HTTP. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    /** Starts the manifest's launcher activity, as the phone's home screen would, and follows it on to the
     *  screen it hands over to when it finishes at once (a logged-in user goes on to Home). */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val a = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return if (a.isFinishing) follow(a) else a
    }

    /** Builds and shows the next app screen that [from] started, passing over system requests such as a
     *  notification-permission prompt. */
    fun follow(from: Activity): Activity =
        start(generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null } ?: throw AssertionError("nothing started"))

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
