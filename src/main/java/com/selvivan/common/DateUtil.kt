/*
 * Helpers for the current time and for dates formatted in the device's locale.
 */
package com.selvivan.common

import hirondelle.date4j.DateTime
import java.text.DateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/** Formats in the device's locale; a DateTime without time fields counts as midnight. */
object DateUtil {

    fun now(): DateTime = DateTime.now(TimeZone.getDefault())

    /**
     * Formatters are fetched on each call, so a locale change applies at once.
     */
    fun formatWithTime(dateTime: DateTime): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(toDate(dateTime))

    fun formatDateOnly(dateTime: DateTime): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(toDate(dateTime))

    /**
     * GregorianCalendar months start at 0, so month 1 becomes 0; the default time zone applies.
     */
    private fun toDate(dateTime: DateTime): Date = GregorianCalendar(
        dateTime.year, dateTime.month - 1, dateTime.day,
        dateTime.hour ?: 0, dateTime.minute ?: 0, dateTime.second ?: 0
    ).time
}
