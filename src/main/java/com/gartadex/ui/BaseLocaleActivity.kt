package com.gartadex.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Shows every screen in the language saved under app_language; without one, the system language
 * stays. The language is a device setting, so it lives in its own file, which logout (clearing
 * reddymatka_prefs) leaves alone.
 */
open class BaseLocaleActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val language = newBase.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("app_language", null)
        if (language == null) {
            super.attachBaseContext(newBase)
            return
        }
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(language))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    companion object {
        private const val PREFS = "app_language_prefs"

        /** Saves a language code such as "hi"; screens created afterwards use it. */
        fun setLanguage(context: Context, code: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("app_language", code).apply()
        }
    }
}
