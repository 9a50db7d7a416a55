/*
 * A new SimpleDateFormat is made on every call, so calls from several threads share no formatter
 * state.
 */
package no.callelor.library.feature.common.format

import java.text.SimpleDateFormat
import java.util.Date

/** Formats dates as day.month.year in the default time zone. */
class DateFormatter {
    fun format(date: Date): String = SimpleDateFormat("dd.MM.yyyy").format(date)
}
