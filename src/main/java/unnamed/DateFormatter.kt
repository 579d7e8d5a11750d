package unnamed

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * Reads dates as HMRC sends them, ISO dates (2025-04-06) and timestamps (2025-04-06T10:15:30.000Z),
 * and shows them as 06-Apr-2025. UK tax years run from 6 April to 5 April and are written 2025-26.
 * Text that is not a date is shown as it is.
 */
@OptIn(ExperimentalTime::class)
class DateFormatter private constructor() {
    companion object {
        private val displayDate = LocalDate.Format {
            day(padding = Padding.ZERO)
            char('-')
            monthName(MonthNames.ENGLISH_ABBREVIATED)
            char('-')
            year()
        }
        private val taxYearPattern = Regex("""(\d{4})(-\d{2})?""")

        private fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

        /** A timestamp, or a date taken at its midnight UTC; null when the text is neither. */
        fun String.toInstantOrNull(): Instant? {
            val text = trim()
            return runCatching { Instant.parse(text) }.getOrNull()
                ?: runCatching { LocalDateTime.parse(text).toInstant(TimeZone.UTC) }.getOrNull()
                ?: runCatching { LocalDate.parse(text).atStartOfDayIn(TimeZone.UTC) }.getOrNull()
        }

        fun String.toEpochTime(): Long = toMillis(this)

        /** Epoch milliseconds of a timestamp, or of a date's midnight UTC; 0 when absent or not a date. */
        fun toMillis(date: String?): Long = date?.toInstantOrNull()?.toEpochMilliseconds() ?: 0L

        /** The date of an ISO date, or of a timestamp in the system time zone; null when neither. */
        fun parseDate(value: String): LocalDate? {
            val text = value.trim()
            return runCatching { LocalDate.parse(text) }.getOrNull()
                ?: text.takeIf { 'T' in it }?.toInstantOrNull()?.toLocalDateTime(TimeZone.currentSystemDefault())?.date
        }

        fun formatDate(value: String): String = parseDate(value)?.let { displayDate.format(it) } ?: value

        /** A timestamp with its time of day in the system time zone; a plain date as formatDate. */
        fun formatDateTime(value: String): String =
            if ('T' in value) {
                value.toInstantOrNull()?.let { AgentPaths.formatTimestamp(it, includeMillis = false) } ?: value
            } else {
                formatDate(value)
            }

        fun formatPeriod(start: String?, end: String?): String = when {
            start.isNullOrBlank() && end.isNullOrBlank() -> ""
            start.isNullOrBlank() -> "to ${formatDate(end!!)}"
            end.isNullOrBlank() -> "from ${formatDate(start)}"
            else -> "${formatDate(start)} to ${formatDate(end)}"
        }

        /** ISO text of a date, as HMRC's query parameters take it. */
        fun format(date: LocalDate): String = date.toString()

        /** Today's date in the system time zone, as ISO text. */
        fun currentDate(): String = today().toString()

        /** Days from today to the date, negative once it has passed; Int.MAX_VALUE when not a date. */
        fun daysUntil(date: String): Int = parseDate(date)?.let { today().daysUntil(it) } ?: Int.MAX_VALUE

        /** Days covered by a period, both ends included; 0 when either end is not a date. */
        fun getGoodDaysBetween(from: String, to: String): Int {
            val start = parseDate(from) ?: return 0
            val end = parseDate(to) ?: return 0
            return start.daysUntil(end) + 1
        }

        fun toEpochDay(date: String): Long =
            parseDate(date)?.toEpochDays() ?: throw IllegalArgumentException("Cannot parse date: $date")

        /** The tax year that holds the date: 5 April 2026 is in 2025-26, 6 April 2026 in 2026-27. */
        fun formatTaxYear(date: LocalDate): String {
            val startYear = if (date < LocalDate(date.year, 4, 6)) date.year - 1 else date.year
            return "$startYear-${((startYear + 1) % 100).toString().padStart(2, '0')}"
        }

        fun formatTaxYear(date: String): String = parseDate(date)?.let { formatTaxYear(it) } ?: date

        fun currentTaxYear(): String = formatTaxYear(today())

        /** The first year of a tax year written 2025-26 (or 2025); null for anything else. */
        fun parseYear(taxYear: String): Int? = taxYearPattern.matchEntire(taxYear.trim())?.groupValues?.get(1)?.toInt()

        /** The first and last days of a tax year: 2025-26 runs from 6 April 2025 to 5 April 2026. */
        fun taxYearDates(taxYear: String): Pair<LocalDate, LocalDate> {
            val year = parseYear(taxYear) ?: throw IllegalArgumentException("Not a tax year: $taxYear")
            return LocalDate(year, 4, 6) to LocalDate(year + 1, 4, 5)
        }

        /**
         * The quarter (1 to 4) of the tax year in which a quarterly period ends, for standard
         * quarters (ending 5 July, 5 October, 5 January, 5 April) and calendar quarters (ending
         * 30 June, 30 September, 31 December, 31 March); 0 when the end is not a date.
         */
        fun quarterOf(periodEnd: String): Int {
            val month = parseDate(periodEnd)?.minus(DatePeriod(days = 5))?.month?.ordinal ?: return 0
            // ordinal counts from January = 0, so April (3) starts quarter 1.
            return (month + 9) % 12 / 3 + 1
        }
    }
}
