package com.gartadex.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Lets a RecyclerView inside a scrolling parent show all its rows and leave scrolling to the parent.
 */
class NonScrollingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}
