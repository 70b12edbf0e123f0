/*
 * Works out whether a game's betting market is open, limited to the close session, or closed, by
 * comparing a reference time with the game's open and close times. The time strings are
 * normalized, tried against a fixed list of formatters in turn, and placed on the reference date.
 * A close that lands well before the open is then moved forward before the comparison.
 * normalizeGameName separately gives a lowercase, space-free key for matching game names.
 */
package com.gartadex.ui

import app.compat.DateFormatterCompat
import app.compat.DisplayZoneCompat
import app.compat.TimeFormatterCompat
import com.gartadex.network.Game
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val timeFormatters: List<DateTimeFormatter> = listOf(
    DisplayZoneCompat.twelveHourMinuteAmPmFormatter(Locale.ENGLISH),
    TimeFormatterCompat.amPmFormatter(Locale.ENGLISH),
    DisplayZoneCompat.hourMinuteSecondAmPmFormatter(Locale.ENGLISH),
    DisplayZoneCompat.twelveHourMinuteSecondFormatter(Locale.ENGLISH),
    TimeFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
    DateFormatterCompat.hourMinuteFormatter(Locale.ENGLISH),
    DateFormatterCompat.hourMinuteSecondFormatter(Locale.ENGLISH),
    TimeFormatterCompat.hourMinuteSecondFormatter(Locale.ENGLISH)
)

/**
 * Null becomes an empty string, and all whitespace is removed, so " Kalyan Night " and
 * "kalyannight" give the same key.
 */
fun normalizeGameName(name: String?): String {
    return name.orEmpty()
        .lowercase()
        .trim()
        .replace(Regex("\\s+"), "")
}

private fun normalizeTimeForParse(timeStr: String): String {
    var t = timeStr.trim().replace(Regex("\\s+"), " ")
    // Puts a space between the digits and a glued-on AM/PM, so "9:30pm" ends up as "9:30 PM" after
    // the uppercase step below.
    t = t.replace(Regex("(?i)(\\d{1,2}:\\d{2})([AP]M)\\b"), "$1 $2")
    return t.uppercase(Locale.ENGLISH)
}

private fun adjustOvernightClose(open: LocalDateTime?, close: LocalDateTime?): LocalDateTime? {
    if (close == null) return null
    if (open == null) return close
    if (close.isAfter(open)) return close
    // A close more than 12 hours before the open is taken to fall on the next day
    val minutesBeforeOpen = Duration.between(close, open).toMinutes()
    // This is zero only when close equals open, and the equal times are kept as they are.
    if (minutesBeforeOpen <= 0) return close
    // For example, an open at 21:00 with a close at 01:00 is 1200 minutes apart, so the close
    // moves forward; an open at 15:00 with a close at 05:00 is 600 minutes apart and stays.
    if (minutesBeforeOpen <= 720) return close
    return TimeFormatterCompat.plusOneDay(close)
}

enum class MarketState { Open, CloseSessionOnly, Closed }

fun Game.determineMarketState(
    reference: LocalDateTime = LocalDateTime.now(),
    closeSessionOnly: Boolean = false,
    isClosedToday: Boolean = false,
    isHalfSangam: Boolean = false
): MarketState {
    if (isClosedToday) return MarketState.Closed

    val today = reference.toLocalDate()
    val openTime = parseDate(openTime, today)
    val closeTime = adjustOvernightClose(openTime, parseDate(closeTime, today))

    // Half Sangam has no close-only stage. It is Open until the close time is reached, or the open
    // time when no close parses, and Open when neither parses.
    if (isHalfSangam) {
        if (closeSessionOnly) return MarketState.Closed
        val closeReached = if (closeTime != null) !reference.isBefore(closeTime) else openTime?.let { !reference.isBefore(it) } == true
        return if (closeReached) MarketState.Closed else MarketState.Open
    }

    // The checks run in order. With an open at 10:00, a close at 12:00 and a reference of 11:00,
    // the result is CloseSessionOnly; at 12:00 it is Closed.
    if (closeTime != null && !reference.isBefore(closeTime)) return MarketState.Closed
    if (closeSessionOnly) return MarketState.CloseSessionOnly
    if (openTime != null && !reference.isBefore(openTime)) return MarketState.CloseSessionOnly
    return MarketState.Open
}

private fun parseDate(timeStr: String?, today: LocalDate): LocalDateTime? {
    val localTime = parseLocalTime(timeStr) ?: return null
    return LocalDateTime.of(today, localTime)
}

private fun parseLocalTime(timeStr: String?): LocalTime? {
    if (timeStr.isNullOrBlank()) return null
    val trimmed = timeStr.trim()
    val normalized = normalizeTimeForParse(trimmed)
    // The first formatter that parses wins, so list order decides how an ambiguous string is read;
    // parse errors are swallowed and all failures give null.
    return timeFormatters.firstNotNullOfOrNull { formatter ->
        try {
            LocalTime.parse(normalized, formatter)
        } catch (_: Exception) {
            null
        }
    }
}
