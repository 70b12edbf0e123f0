/*
 * Fills a navigation drawer's header and rows, restyles the row that matches the current
 * destination, and turns row taps into destination ids for a caller's callback. bindStaticUi reads
 * the user's name and mobile from shared preferences into the header and gives each row its icon,
 * title and optional subtitle. applyHighlight sets row backgrounds and title styling from a
 * destination id, and wireClicks reports the tapped row's id through onItem and then closes the
 * drawer. All three look up views under the same NestedScrollView and quietly skip any id they
 * cannot find. No state is kept between calls.
 */
package com.gartadex.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout

import com.gartadex.R

import java.util.Locale

object NavDrawerSetup {

    /**
     * The header name falls back to "User" only when the key is absent; a stored empty string
     * shows an empty name, and firstOrNull then yields null, so the initials show "U". For
     * example, "ravi" gives the initials "R".
     */
    fun bindStaticUi(root: NestedScrollView) {
        val ctx = root.context
        // Keys read here must match whatever code writes this private preferences file, or the
        // header shows its fallbacks.
        val prefs = ctx.getSharedPreferences("reddymatka_prefs", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", null) ?: "User"
        root.findViewById<TextView>(R.id.headerName)?.text = userName
        root.findViewById<TextView>(R.id.headerMobile)?.text =
            prefs.getString("user_mobile", null).orEmpty()
        root.findViewById<TextView>(R.id.headerInitials)?.text =
            userName.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "U"

        // The version passed into the format string is a fixed literal, not the installed package
        // version.
        root.findViewById<TextView>(R.id.tvDrawerAppVersion)?.text =
            ctx.getString(R.string.drawer_app_version_fmt, "1.0")

        // Each row's layout is expected to hold drawerRowIcon, drawerRowTitle and optionally
        // drawerRowSubtitle; bindRow skips any row or child that is missing.
        bindRow(root, R.id.drawerRowHome, R.drawable.ic_home, ctx.getString(R.string.nav_home))
        bindRow(root, R.id.drawerRowBids, R.drawable.ic_nav_my_bids, ctx.getString(R.string.nav_my_bids))
        bindRow(root, R.id.drawerRowCharts, R.drawable.ic_nav_chart, ctx.getString(R.string.nav_charts))
        bindRow(root, R.id.drawerRowFunds, R.drawable.ic_nav_wallet, ctx.getString(R.string.nav_funds))
        bindRow(root, R.id.drawerRowBank, R.drawable.ic_nav_bank, ctx.getString(R.string.drawer_bank_details))
        bindRow(root, R.id.drawerRowGameRate, R.drawable.ic_nav_rupee, ctx.getString(R.string.nav_game_rate))
        // Only the YouTube and share rows pass a subtitle; every other row gets its subtitle view
        // set to GONE.
        bindRow(
            root,
            R.id.drawerRowYoutube,
            R.drawable.ic_nav_youtube,
            ctx.getString(R.string.nav_how_to_play),
            ctx.getString(R.string.drawer_youtube_sub),
        )
        bindRow(
            root,
            R.id.drawerRowShare,
            R.drawable.ic_nav_share,
            ctx.getString(R.string.nav_share),
            ctx.getString(R.string.drawer_share_sub),
        )
        bindRow(root, R.id.drawerRowSettings, R.drawable.ic_nav_settings, ctx.getString(R.string.nav_settings_label))
        bindRow(root, R.id.drawerRowLanguage, R.drawable.ic_lang_globe, ctx.getString(R.string.lang_drawer_entry))
        bindRow(root, R.id.drawerRowPassword, R.drawable.ic_nav_lock, ctx.getString(R.string.change_password))
        // The logout row is bound apart from the others because it uses red styling and no primary
        // tint.
        bindLogoutRow(root, R.id.drawerRowLogout)
    }

    /**
     * Call this again whenever the destination changes: every listed row is either highlighted or
     * reset, so the previous selection is cleared in the same pass.
     */
    fun applyHighlight(root: NestedScrollView, checkedId: Int) {
        val ctx = root.context
        val typedValue = TypedValue()
        // With resolveRefs true, resourceId holds the theme's ripple drawable; if the attribute is
        // missing it stays 0, and setBackgroundResource(0) clears the background.
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        val ripple = typedValue.resourceId

        // Each drawer row paired with the destinations that mark it as selected.
        val rowSelected = listOf(
            R.id.drawerRowHome to setOf(R.id.nav_home),
            R.id.drawerRowBids to setOf(R.id.nav_winning),
            R.id.drawerRowCharts to setOf(R.id.nav_charts),
            R.id.drawerRowFunds to setOf(R.id.nav_wallet),
            R.id.drawerRowBank to setOf(R.id.nav_bank),
            R.id.drawerRowGameRate to setOf(R.id.nav_game_rate),
            R.id.drawerRowYoutube to setOf(R.id.nav_youtube),
            R.id.drawerRowShare to setOf(R.id.nav_share),
            R.id.drawerRowSettings to setOf(R.id.nav_settings, R.id.nav_profile),
            R.id.drawerRowLanguage to setOf(R.id.nav_language),
            R.id.drawerRowPassword to setOf(R.id.nav_change_password),
        )
        // For checkedId nav_profile only the settings row turns on; an id in no set, such as
        // nav_logout, leaves every row in its plain state. The logout row is not in the list, so
        // its red styling is never touched here.
        for ((rowId, ids) in rowSelected) {
            val row = root.findViewById<View>(rowId) ?: continue
            val on = checkedId in ids
            row.setBackgroundResource(
                if (on) R.drawable.drawer_row_highlight else ripple,
            )
            row.findViewById<TextView>(R.id.drawerRowTitle)?.apply {
                setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (on) R.color.primary else R.color.drawer_title,
                    ),
                )
                // Fake bold thickens the stroke without swapping the typeface, and because it is
                // set in both branches, a row that loses selection drops back to normal weight.
                paint.isFakeBoldText = on
            }
        }
    }

    /**
     * Missing row ids return early, so one layout can omit rows without breaking the others.
     */
    private fun bindRow(root: NestedScrollView, rowId: Int, iconRes: Int, title: String, subtitle: String? = null) {
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.apply {
            setImageResource(iconRes)
            // SRC_IN keeps the icon's shape but paints all of it in the primary colour, whatever
            // colours the drawable has.
            setColorFilter(ContextCompat.getColor(root.context, R.color.primary), PorterDuff.Mode.SRC_IN)
        }
        row.findViewById<TextView>(R.id.drawerRowTitle)?.text = title
        val sub = row.findViewById<TextView>(R.id.drawerRowSubtitle)
        // GONE rather than INVISIBLE, so a row with no subtitle takes up no space for it.
        if (subtitle != null) {
            sub?.text = subtitle
            sub?.visibility = View.VISIBLE
        } else {
            sub?.visibility = View.GONE
        }
    }

    /**
     * No colour filter is set here, unlike bindRow, so the logout icon keeps its drawable's own
     * colours against the red tile.
     */
    private fun bindLogoutRow(root: NestedScrollView, rowId: Int) {
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.setImageResource(R.drawable.ic_nav_logout)
        row.findViewById<TextView>(R.id.drawerRowTitle)?.apply {
            text = root.context.getString(R.string.nav_logout)
            setTextColor(Color.parseColor("#EF4444"))
        }
        row.findViewById<FrameLayout>(R.id.drawerIconTile)?.setBackgroundResource(R.drawable.drawer_icon_tile_bg_red)
    }

    /**
     * Every row reports its destination id through onItem before closing the drawer.
     * The ids match those in applyHighlight, except that logout reports nav_logout, which has no
     * highlighted row.
     */
    fun wireClicks(
        root: NestedScrollView,
        drawerLayout: DrawerLayout,
        onItem: (Int) -> Unit,
    ) {
        // The close button calls closeDrawers, which closes every drawer, while the row handlers
        // close only the start drawer.
        root.findViewById<ImageButton>(R.id.btnDrawerClose)?.setOnClickListener { drawerLayout.closeDrawers() }

        root.findViewById<View>(R.id.drawerRowHome)?.setOnClickListener { onHomeClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowBids)?.setOnClickListener { onBidsClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowCharts)?.setOnClickListener { onChartsClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowFunds)?.setOnClickListener { onWalletClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowBank)?.setOnClickListener { onBankClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowGameRate)?.setOnClickListener { onGameRateClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowYoutube)?.setOnClickListener { onYoutubeClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowShare)?.setOnClickListener { onShareClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowSettings)?.setOnClickListener { onSettingsClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowLanguage)?.setOnClickListener { onLanguageClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowPassword)?.setOnClickListener { onChangePasswordClick(onItem, drawerLayout, it) }
        root.findViewById<View>(R.id.drawerRowLogout)?.setOnClickListener { onLogoutClick(onItem, drawerLayout, it) }
    }

    /**
     * onItem runs before the close is requested, so the callback sees the drawer still open and
     * may act on it; the same order holds in every handler below.
     */
    private fun onHomeClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_home)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onBidsClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_winning)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onChartsClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_charts)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onWalletClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_wallet)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onBankClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_bank)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onGameRateClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_game_rate)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onYoutubeClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_youtube)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onShareClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_share)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Only nav_settings is reported, although applyHighlight also marks this row for nav_profile.
     */
    private fun onSettingsClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_settings)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onLanguageClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_language)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun onChangePasswordClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_change_password)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * nav_logout appears in no set in applyHighlight, so if the caller highlights with this id,
     * every row is left unselected.
     */
    private fun onLogoutClick(onItem: (Int) -> Unit, drawerLayout: DrawerLayout, v: View) {
        onItem(R.id.nav_logout)
        drawerLayout.closeDrawer(GravityCompat.START)
    }
}
