/*
 * Holds one jodi bid: an id, the jodi text and the points placed on it.
 */
package com.gartadex.ui

data class JodiBid(val id: String, val jodi: String, val points: Int)
