/*
 * Holds one motor bid: an id, the pana text, its points and its session.
 */
package com.gartadex.ui

data class MotorBid(val id: String, val pana: String, val points: Int, val session: String)
