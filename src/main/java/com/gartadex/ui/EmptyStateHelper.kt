package com.gartadex.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.gartadex.R

/**
 * Fills and toggles an empty-state container holding emptyStateIcon, emptyStateTitle and
 * emptyStateSubtitle.
 */
object EmptyStateHelper {
    fun configure(container: View, title: CharSequence, subtitle: CharSequence, @DrawableRes iconRes: Int) {
        container.findViewById<ImageView>(R.id.emptyStateIcon).setImageResource(iconRes)
        container.findViewById<TextView>(R.id.emptyStateTitle).text = title
        container.findViewById<TextView>(R.id.emptyStateSubtitle).text = subtitle
    }

    fun show(container: View) {
        container.visibility = View.VISIBLE
    }

    fun hide(container: View) {
        container.visibility = View.GONE
    }
}
