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
        val from = LocalDate.now().minusDays(366).toString()
        val to = LocalDate.now().toString()

        val overdue = client.fetchVatObligations(vrn, from, to).getOrThrow().obligations
            .filter { it.open && it.due < to }.minBy { it.end }
        // Box 3 = 1 + 2, box 5 = 3 - 4.
        val vatReturn = VatReturn(overdue.periodKey, 100.0, 20.5, 120.5, 40.25, 80.25, 500.0, 200.0, 0.0, 0.0)

        // Without the declaration (finalised) HMRC refuses the return and the obligation stays open.
        val refused = client.submitVatReturn(vrn, vatReturn).exceptionOrNull() as HmrcApiException
        assertEquals(403, refused.status.value)
        assertTrue("NOT_FINALISED" in refused.body)
        val wrongTotal = client.submitVatReturn(vrn, vatReturn.copy(totalVatDue = 100.0, finalised = true)).exceptionOrNull()
        assertTrue("VAT_TOTAL_VALUE" in (wrongTotal as HmrcApiException).body)

        val (receipt, receiptId) = client.submitVatReturn(vrn, vatReturn.copy(finalised = true)).getOrThrow()
        assertEquals(12, receipt.formBundleNumber.length)
        assertTrue(receiptId.isNotBlank())
        val fulfilled = client.fetchVatObligations(vrn, from, to, "F").getOrThrow().obligations.single()
        assertEquals(overdue.periodKey, fulfilled.periodKey)
        assertTrue(fulfilled.fulfilled && fulfilled.received == to)
        assertEquals(vatReturn, client.fetchVatReturn(vrn, overdue.periodKey).getOrThrow())
        val duplicate = client.submitVatReturn(vrn, vatReturn.copy(finalised = true)).exceptionOrNull() as HmrcApiException
        assertTrue("DUPLICATE_SUBMISSION" in duplicate.body)

        val liability = client.fetchVatLiabilities(vrn, from, to).getOrThrow().liabilities.single()
        assertEquals(80.25, liability.originalAmount)
        assertEquals(overdue.due, liability.due)
        assertEquals(80.25, client.fetchVatPayments(vrn, from, to).getOrThrow().payments.single().amount)
        val penalty = client.fetchVatPenalties(vrn).getOrThrow().latePaymentPenalty!!.details!!.single()
        val rate = if (LocalDate.parse(overdue.due).plusDays(30).isBefore(LocalDate.now())) 0.04 else 0.02
        assertEquals(Math.round(80.25 * rate * 100) / 100.0, penalty.penaltyAmountOutstanding)
        val details = client.fetchVatFinancialDetails(vrn, penalty.penaltyChargeReference!!).getOrThrow()
        assertEquals(penalty.penaltyAmountOutstanding, details.documentDetails!!.single().documentOutstandingAmount)
        assertEquals(LocalDate.now().minusYears(2).toString(), client.fetchVatCustomerInfo(vrn).getOrThrow().regDate)
    }
}
