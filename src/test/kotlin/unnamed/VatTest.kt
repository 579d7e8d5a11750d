/*
 * Tests the VAT path in two ways: end to end against the HMRC server, and by building returns from
 * an imported CSV workbook. The first test reuses HmrcApiTest's signed-in client and browser
 * helper to get VAT authority for a new test business. It then files its oldest overdue obligation
 * and checks the obligations, liabilities, payments, penalties and customer details that follow.
 * The second test makes no network calls: it loads CSV rows through DataImporter and has
 * VatObligationRecord.buildVatReturn read each period's column.
 */
package unnamed

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import uk.co.norviria.pcmtd.data.VatReturn

/** VAT: a return sent through the HMRC client to the stand-in (stubs/, started by .ci/run), and what HMRC derives from it. */
class VatTest {
    @Test
    fun aLateReturnFulfilsItsObligationAndShowsInLiabilitiesPaymentsAndPenalties() = runBlocking {
        val hmrc = HmrcApiTest()
        val client = hmrc.signedInClient(mutableListOf())
        client.setUpAppClient().getOrThrow()
        val vrn = client.createTestUser(listOf("mtd-vat")).getOrThrow().vrn!!
        client.setTokens("Vic", "", "", "")
        hmrc.asBrowser { client.grantAuthority("Vic", setOf(OAuthScope.VAT)) }.getOrThrow()
        // The window runs from 366 days ago to today, as ISO date strings that are compared as
        // text below.
        val from = LocalDate.now().minusDays(366).toString()
        val to = LocalDate.now().toString()

        // ISO dates compare in date order as text, so this picks the open obligation that is
        // already due and has the earliest end.
        val overdue = client.fetchVatObligations(vrn, from, to).getOrThrow().obligations
            .filter { it.open && it.due < to }.minBy { it.end }
        // Box 3 = 1 + 2, box 5 = 3 - 4.
        val vatReturn = VatReturn(overdue.periodKey, 100.0, 20.5, 120.5, 40.25, 80.25, 500.0, 200.0, 0.0, 0.0)

        // Without the declaration (finalised) HMRC refuses the return and the obligation stays open.
        val refused = client.submitVatReturn(vrn, vatReturn).exceptionOrNull() as HmrcApiException
        assertEquals(403, refused.status.value)
        assertTrue("NOT_FINALISED" in refused.body)
        // A total of 100 breaks box 3 = box 1 + box 2 (100 + 20.5 = 120.5), so even a finalised
        // return is refused.
        val wrongTotal = client.submitVatReturn(vrn, vatReturn.copy(totalVatDue = 100.0, finalised = true)).exceptionOrNull()
        assertTrue("VAT_TOTAL_VALUE" in (wrongTotal as HmrcApiException).body)

        val (receipt, receiptId) = client.submitVatReturn(vrn, vatReturn.copy(finalised = true)).getOrThrow()
        // The receipt's form bundle number is twelve characters long, and a non-blank receipt id
        // comes back with it.
        assertEquals(12, receipt.formBundleNumber.length)
        assertTrue(receiptId.isNotBlank())
        // Status F asks for fulfilled obligations only; single() shows that just this one was
        // fulfilled in the window.
        val fulfilled = client.fetchVatObligations(vrn, from, to, "F").getOrThrow().obligations.single()
        assertEquals(overdue.periodKey, fulfilled.periodKey)
        assertTrue(fulfilled.fulfilled && fulfilled.received == to)
        // The return read back equals the value built above without the finalised flag set.
        assertEquals(vatReturn, client.fetchVatReturn(vrn, overdue.periodKey).getOrThrow())
        val duplicate = client.submitVatReturn(vrn, vatReturn.copy(finalised = true)).exceptionOrNull() as HmrcApiException
        // Sending the same period again is refused as a duplicate.
        assertTrue("DUPLICATE_SUBMISSION" in duplicate.body)

        val liability = client.fetchVatLiabilities(vrn, from, to).getOrThrow().liabilities.single()
        // The liability is box 5, the net VAT due, and keeps the obligation's due date.
        assertEquals(80.25, liability.originalAmount)
        assertEquals(overdue.due, liability.due)
        // A payment of the same 80.25 is recorded against it.
        assertEquals(80.25, client.fetchVatPayments(vrn, from, to).getOrThrow().payments.single().amount)
        val penalty = client.fetchVatPenalties(vrn).getOrThrow().latePaymentPenalty!!.details!!.single()
        // The expected penalty rate is 2%, or 4% once the due date is more than 30 days past. For
        // example, 80.25 × 0.02 = 1.605, and Math.round(160.5) / 100.0 gives 1.61.
        val rate = if (LocalDate.parse(overdue.due).plusDays(30).isBefore(LocalDate.now())) 0.04 else 0.02
        assertEquals(Math.round(80.25 * rate * 100) / 100.0, penalty.penaltyAmountOutstanding)
        // The penalty's charge reference is the key for the financial details lookup, whose
        // outstanding amount must match the penalty.
        val details = client.fetchVatFinancialDetails(vrn, penalty.penaltyChargeReference!!).getOrThrow()
        assertEquals(penalty.penaltyAmountOutstanding, details.documentDetails!!.single().documentOutstandingAmount)
        // The registration date reported is exactly two years before today.
        assertEquals(LocalDate.now().minusYears(2).toString(), client.fetchVatCustomerInfo(vrn).getOrThrow().regDate)
    }

    @Test
    fun boxesComeFromTheWorkbookWithBoxes3And5CalculatedAndAMissingBoxIsRefused() {
        val dir = kotlin.io.path.createTempDirectory("vat-data").toFile()
        val importer = DataImporter(SchemaDefinitions, SettingsStore(), HttpConfig(org.jasypt.encryption.pbe.StandardPBEStringEncryptor().apply { setPassword("t") }))
        // Each call writes its rows to a CSV named after the row count, so each call gets its own
        // file, then imports it for a fixed NINO.
        fun repo(vararg rows: String): DataRepository {
            val csv = java.io.File(dir, "vat-${rows.size}.csv").apply { writeText(rows.joinToString("\n")) }
            return runBlocking { importer.loadPairs(listOf(uk.co.norviria.pcmtd.data.FilePair(csv.path, "")), "AA123456A").getOrThrow() }
        }
        val q1 = uk.co.norviria.pcmtd.data.VatObligations.VatObligation("2026-01-01", "2026-03-31", "2026-05-07", "O", "26A1")
        // The second quarter differs from the first only in its dates and period key.
        val q2 = q1.copy(start = "2026-04-01", end = "2026-06-30", periodKey = "26A2")
        // Each row is a box label followed by one value per period column.
        val full = repo(
            "VAT Returns", "Period Start Date,2026-01-01,2026-04-01", "Period End Date,2026-03-31,2026-06-30",
            "Box1 VAT Due On Sales,1000,2000", "Box2 VAT Due On Acquisitions NI,10,0", "Box4 VAT Reclaimed On Purchases,250.5,300",
            "Box6 Total Value Of Sales,5000,10000", "Box7 Total Value Of Purchases,1250,1500",
        )
        val first = VatObligationRecord.buildVatReturn(full, q1).getOrThrow()
        // Box 3 = 1000 + 10 = 1010 and box 5 = 1010 − 250.5 = 759.5. Boxes 8 and 9 are not in the
        // sheet and come out as 0, and the built return is marked finalised.
        assertEquals(VatReturn("26A1", 1000.0, 10.0, 1010.0, 250.5, 759.5, 5000.0, 1250.0, 0.0, 0.0, finalised = true), first)
        assertEquals(2000.0, VatObligationRecord.buildVatReturn(full, q2).getOrThrow().vatDueSales, "each period reads its own column")
        // The source is the file name plus a cell: vat-8.csv because the sheet has eight rows,
        // column B for the first period, and row 4 for Box1.
        assertEquals("vat-8.csv!B4", first.sourceMap["vatDueSales"]!!.second, "the cell the value came from")

        val noBox4 = repo("VAT Returns", "Period Start Date,2026-01-01", "Period End Date,2026-03-31",
            "Box1 VAT Due On Sales,1000", "Box6 Total Value Of Sales,5000", "Box7 Total Value Of Purchases,1250")
        // Box 2 is also absent from this sheet, yet only the missing Box 4 is named in the
        // failure.
        assertEquals("Box 4 VAT reclaimed on purchases not found", VatObligationRecord.buildVatReturn(noBox4, q1).exceptionOrNull()?.message)
    }
}
