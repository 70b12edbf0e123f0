package com.gartadex.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.gartadex.R

/** Offers the languages the app ships strings for; the choice restarts the app on Home. */
class LanguageSelectActivity : BasePageActivity() {

    override fun pageTitleRes(): Int = R.string.lang_drawer_entry
    override val drawerMenuId: Int = R.id.nav_language
    override val bottomMenuId: Int = R.id.bottom_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_language_select, container, false)
        container.addView(view)
        view.findViewById<View>(R.id.btnLanguageEnglish).setOnClickListener { choose("en") }
        view.findViewById<View>(R.id.btnLanguageHindi).setOnClickListener { choose("hi") }
    }

    private fun choose(code: String) {
        BaseLocaleActivity.setLanguage(this, code)
        // Screens already built keep their text, so the task restarts on Home in the new language.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
