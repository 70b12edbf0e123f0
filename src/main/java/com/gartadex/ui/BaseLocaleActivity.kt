package com.gartadex.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import app.background.PrefManager
import java.util.Locale

/**
 * Shows every screen in the language saved under app_language; without one, the system language
 * stays.
 */
open class BaseLocaleActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val language = PrefManager(newBase).prefs.getString("app_language", null)
        if (language == null) {
            super.attachBaseContext(newBase)
            return
        }
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(language))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    companion object {
        /** Saves a language code such as "hi"; screens created afterwards use it. */
        fun setLanguage(context: Context, code: String) {
            PrefManager(context).prefs.edit().putString("app_language", code).apply()
        }
    }
}
