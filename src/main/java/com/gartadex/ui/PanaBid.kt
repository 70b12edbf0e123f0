/*
 * Holds a bid's id, pana string, integer points and session.
 */
package com.gartadex.ui

data class PanaBid(val id: String, val pana: String, val points: Int, val session: String)
