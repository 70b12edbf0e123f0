/*
 * Orders PanaWithType values by pana; nulls sort before others.
 */
package com.gartadex.ui

import java.util.Comparator

internal class PanaComparator : Comparator<PanaWithType> {
    override fun compare(o1: PanaWithType?, o2: PanaWithType?): Int = compareValues(o1?.pana, o2?.pana)
}
