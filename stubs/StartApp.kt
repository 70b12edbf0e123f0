// The start: Robolectric stands in for the phone that hosts the app, and StubServer for the app's
// server. Run with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
package com.gartadex.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Does the host's part only: starts the server, points the base-URL setting at it, creates Firebase's
 *  content provider, launches the manifest's launcher activity and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty("api.base_url", StubServer.start())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.gartadex.firebaseinitprovider")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        var activity = Robolectric.buildActivity(cls, launch).setup().get()
        for (i in 0 until 40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val next = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        if (activity.isFinishing && next != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            for (i in 0 until 40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        }
        println("== ${activity.javaClass.simpleName} ==")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is EditText) println("[${v.hint ?: ""}: ${v.text}]")
        else if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
