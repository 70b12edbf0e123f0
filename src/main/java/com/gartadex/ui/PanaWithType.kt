/*
 * Pairs a pana string with an integer type, compared by both.
 */
package com.gartadex.ui

data class PanaWithType(val pana: String, val type: Int)
