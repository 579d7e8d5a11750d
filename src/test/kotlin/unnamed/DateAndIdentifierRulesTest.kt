/*
 * Checks DateFormatter's tax-year, quarter and date helpers, the conversion of ODS date cells to
 * Excel serial numbers by ExcelSupport.loadWorkbook, and AgentPaths' checks on NINO, VAT and ARN
 * identifiers.
 */
package unnamed

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class DateAndIdentifierRulesTest {
    @Test
    fun taxYearTurnsOnSixthOfApril() {
        // 5 April is the last day of the 2025-26 tax year, and 6 April opens 2026-27.
        assertEquals("2025-26", DateFormatter.formatTaxYear(LocalDate(2026, 4, 5)))
        assertEquals("2026-27", DateFormatter.formatTaxYear(LocalDate(2026, 4, 6)))
        // 1 January 2000 falls in the year that began in 1999, and the second part keeps only the
        // last two digits, giving "00".
        assertEquals("1999-00", DateFormatter.formatTaxYear("2000-01-01"))
        assertEquals(LocalDate(2025, 4, 6) to LocalDate(2026, 4, 5), DateFormatter.taxYearDates("2025-26"))
        assertEquals(2025, DateFormatter.parseYear("2025-26"))
        // A two-digit start year is rejected.
        assertNull(DateFormatter.parseYear("25-26"))
        // Quarters count from 6 April: 6 Apr–5 Jul is 1, so 31 December falls in 3 and 5 April in
        // 4.
        assertEquals(1, DateFormatter.quarterOf("2025-07-05"))
        assertEquals(3, DateFormatter.quarterOf("2025-12-31"))
        assertEquals(4, DateFormatter.quarterOf("2026-04-05"))
    }

    @Test
    fun hmrcDatesAndTimestampsParse() {
        assertEquals(LocalDate(2025, 4, 6), DateFormatter.parseDate("2025-04-06"))
        // A timestamp keeps only its date part.
        assertEquals(LocalDate(2025, 4, 6), DateFormatter.parseDate("2025-04-06T12:00:00.000Z"))
        assertNull(DateFormatter.parseDate("n/a"))
        // One day after the epoch, at midnight UTC: 24 × 3,600,000 ms.
        assertEquals(86_400_000L, DateFormatter.toMillis("1970-01-02"))
        assertEquals(DateFormatter.toMillis("2025-04-06"), DateFormatter.toMillis("2025-04-06T00:00:00Z"))
        assertEquals("06-Apr-2025", DateFormatter.formatDate("2025-04-06"))
        // Text that does not parse as a date is returned unchanged.
        assertEquals("n/a", DateFormatter.formatDate("n/a"))
    }

    @Test
    fun spreadsheetDateCellsBecomeExcelSerials() {
        val file = Files.createTempFile("dates", ".fods").toFile()
        file.deleteOnExit()
        file.writeText(
            """<office:document xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
                xmlns:table="urn:oasis:names:tc:opendocument:xmlns:table:1.0"><office:body><office:spreadsheet>
                <table:table table:name="MTD_Data"><table:table-row>
                <table:table-cell office:value-type="date" office:date-value="2025-04-05"/>
                <table:table-cell office:value-type="date" office:date-value="2025-04-05T12:00:00"/>
                </table:table-row></table:table></office:spreadsheet></office:body></office:document>"""
        )
        ExcelSupport.loadWorkbook(file).use { book ->
            val row = book.getSheetAt(0).getRow(0)
            assertEquals(45752.0, row.getCell(0).numericCellValue)
            // The date-time at 12:00 adds half a day to the same serial.
            assertEquals(45752.5, row.getCell(1).numericCellValue)
        }
    }

    @Test
    fun aSerialBeforeTheEpochKeepsItsDay() {
        // Noon on 31 December 1969 is still that day, not the next.
        assertEquals("1969-12-31", DateCell(25568.5, "", "").toString())
    }

    @Test
    fun identifiersAreChecked() {
        assertTrue(AgentPaths.isValidNino("ab123456c"))
        assertFalse(AgentPaths.isValidNino("QQ123456C"))
        // A GB prefix fails even though the shape matches, as QQ does.
        assertFalse(AgentPaths.isValidNino("GB123456A"))
        // An E suffix is rejected.
        assertFalse(AgentPaths.isValidNino("AB123456E"))
        assertTrue(AgentPaths.isValidVatNumber("GB 123 4567 82"))
        assertTrue(AgentPaths.isValidVatNumber("123456727"))
        // Nine digits alone do not pass, so more than the format is checked.
        assertFalse(AgentPaths.isValidVatNumber("123456789"))
        assertTrue(AgentPaths.isValidArn("aarn1234567"))
        // Without the leading "a" seen in the valid example above, the same ARN digits fail.
        assertFalse(AgentPaths.isValidArn("ARN1234567"))
    }
}
