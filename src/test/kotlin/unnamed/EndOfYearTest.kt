package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import uk.co.norviria.pcmtd.data.BusinessSummary
import unnamed.LossClaimCall.AmendType
import unnamed.LossClaimCall.Create
import unnamed.LossClaimCall.Delete

/** The business tabs' end of year: adjustments sent to an adjustable summary, the losses and claims form mapped to HMRC's Loss Claims. */
class EndOfYearTest {
    private fun form(json: String) = LossesAndClaimsData(DataStructSerializer.parseStruct(json, "LossesAndClaims"))

    @Test
    fun lossClaimSyncMapping() {
        // Only the claims with a value count; carry back and the preference order have no Loss Claim type.
        val both = form("""{"claims":{"carrySideways":{"currentYearGeneralIncome":1200.5},"carryForward":{"currentYearLosses":300},
            "carryBack":{"terminalLosses":50},"preferenceOrder":{"applyFirst":"carry-sideways"}},"losses":{"broughtForwardLosses":10}}""")
        assertEquals(listOf("carry-sideways", "carry-forward"), both.claimTypes())
        assertEquals(listOf("carry-forward"), form("""{"claims":{"carryForward":{"previousYearsLosses":1}}}""").claimTypes())
        assertEquals(emptyList(), form("""{"losses":{"broughtForwardLosses":10}}""").claimTypes())

        // Nothing held: each wanted type is created; already in step: no call.
        assertEquals(listOf(Create("carry-sideways"), Create("carry-forward")), lossClaimCalls(emptyList(), listOf("carry-sideways", "carry-forward")))
        assertEquals(emptyList(), lossClaimCalls(listOf("a" to "carry-forward"), listOf("carry-forward")))
        // A claim of a type no longer wanted changes to a missing type; the rest are deleted or created.
        assertEquals(listOf(AmendType("a", "carry-forward")), lossClaimCalls(listOf("a" to "carry-sideways"), listOf("carry-forward")))
        assertEquals(listOf(AmendType("a", "carry-sideways"), Delete("b")),
            lossClaimCalls(listOf("a" to "carry-forward-to-carry-sideways", "b" to "carry-sideways-fhl", "c" to "carry-forward"),
                listOf("carry-forward", "carry-sideways")))
        assertEquals(listOf(Create("carry-sideways")), lossClaimCalls(listOf("c" to "carry-forward"), listOf("carry-forward", "carry-sideways")))
        // An empty form deletes every claim.
        assertEquals(listOf(Delete("a"), Delete("b")), lossClaimCalls(listOf("a" to "carry-forward", "b" to "carry-sideways"), emptyList()))
    }

    private val listed = AdjustableSummaries(DataStructSerializer.parseStruct("""{"businessSources":[{"businessId":"XAIS00000000001",
        "typeOfBusiness":"self-employment","summaries":[{"calculationId":"c1","summaryStatus":"valid"}]}]}""", "BSAdjustableSummaries"))
        .businessSources.single().summaries.single()

    private fun section(summary: String, adjustments: String) = SeBsasSubmission(
        BusinessSummary("self-employment", "XAIS00000000001", "Shop"), "2025-26", listed,
        Result.success(AdjustableSummary(DataStructSerializer.parseStruct(summary, "SEBSAdjustableSummary"))),
        Result.success(SebsAdjustments(DataStructSerializer.parseStruct(adjustments, "SEBSAdjustments"))))

    @Test
    fun adjustmentsSentToASummary() {
        val open = """{"metadata":{"summaryStatus":"valid","requestedDateTime":"2026-05-01T10:00:00Z"}}"""
        // A file without adjustments declares zero adjustments.
        val none = section(open, "")
        assertFalse(none.hasData)
        assertTrue(none.isComplete && none.finalReturn!!.isComplete)
        // The file's adjustments are sent as they are.
        val some = section(open, """{"income":{"turnover":120.5},"expenses":{"adminCosts":-20}}""")
        assertTrue(some.hasData && some.isComplete)
        assertFalse(some.finalReturn!!.isComplete)
        assertEquals(120.5, some.finalReturn!!.income!!.getDataEntries().single { it.key.name == "turnover" }.value!!.toDouble())
        // Once HMRC shows the summary adjusted, its adjustments stand and nothing more is sent.
        val adjusted = section("""{"metadata":{"adjustedDateTime":"2026-05-02T10:00:00Z"},"adjustments":{"zeroAdjustments":true}}""",
            """{"income":{"turnover":120.5}}""")
        assertTrue(adjusted.hasSalesText && adjusted.finalReturn!!.isComplete)
        assertFalse(adjusted.isComplete)
    }
}
