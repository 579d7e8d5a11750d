/*
 * Turns date text into a kotlinx LocalDate by trying several UK-locale patterns, and into
 * spreadsheet serial day numbers. It also labels a value's location as "[path]cellReference".
 */
package unnamed

import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toKotlinLocalDate

fun describe(data: DataValue) = "[${data.path}]${data.cellReference}"

fun parseDate(value: String): LocalDate {
    // Patterns are tried in order and the first that parses wins; a "yy" year such as 24 resolves
    // to 2024.
    val formats = listOf(
        DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.UK),
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK),
        DateTimeFormatter.ofPattern("dd MMM yy", Locale.UK),
        DateTimeFormatter.ofPattern("d MMM yy", Locale.UK),
        DateTimeFormatter.ISO_LOCAL_DATE,
    )
    return formats.firstNotNullOfOrNull {
        runCatching {
            java.time.LocalDate.parse(value, it).toKotlinLocalDate()
        }.getOrNull()
    } ?: throw IllegalArgumentException("Cannot parse date: $value")
}

/** Spreadsheet serial day number of the date in this string; 0.0 if blank or unparseable. */
private fun String.toExcelSerial(): Double {
    if (isBlank()) return 0.0
    return try {
        // 25569 is the serial number of 1970-01-01
        25569.0 - parseDate(trim()).daysUntil(LocalDate(1970, 1, 1))
    } catch (e: Exception) {
        // Unlike parseDate, a failure here gives 0.0 instead of an exception.
        0.0
    }
}

fun toExcelDate(value: String) = value.toExcelSerial()
