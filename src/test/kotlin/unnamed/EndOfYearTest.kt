package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.pcmtd.data.source.DataStruct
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

/** The business tabs' end-of-year dialogs built from a workbook's rows against HMRC's copy. */
class EndOfYearFromTheWorkbookTest {
    private val se = BusinessSummary("self-employment", "XAIS00000000001", "Shop")
    private fun text(s: String) = StringCell(s, "A1", "MTD_SE")
    private fun num(d: Double) = NumericCell(d, "B1", "MTD_SE")
    private fun row(label: String, vararg values: DataCell) = listOf<DataCell>(text(label)) + values
    private fun body(struct: DataStruct) = Json.encodeToString(DataStructSerializer, struct)

    private val workbook = DataRepository(SchemaDefinitions, "AA123456A").apply {
        listOf(
            row("Self Employment"), row("typeOfBusiness", text("self-employment")), row("tradingName", text("Shop")),
            row("Annual Summary"), row("allowances"), row("annualInvestmentAllowance", num(500.0)), row("tradingIncomeAllowance", num(1000.0)),
            row("adjustments"), row("includedNonTaxableProfits", num(20.0)),
            row("Losses and Claims"), row("currentYearGeneralIncome", num(1200.5)), row("currentYearLosses", num(300.0)), row("broughtForwardLosses", num(10.0)),
            row("Business Source Adjustable Summary"), row("turnover", num(120.5)), row("consolidatedExpenses", num(-50.0)), row("costOfGoods", num(-5.0)),
        ).forEach { load(it).getOrThrow() }
        loadAll().getOrThrow()
    }

    @Test
    fun dialogsCompareTheWorkbookWithHmrc() {
        // Annual: a trading income allowance stands alone, the other allowances are dropped.
        val annual = AnnualSummaryResult.loadAnnualSummary(workbook, se).getOrThrow()
        assertEquals("""{"adjustments":{"includedNonTaxableProfits":20.0},"allowances":{"tradingIncomeAllowance":1000.0}}""", body(annual.getDataStruct()))
        fun held(json: String) = Result.success(AnnualAllowAndAdjust(DataStructSerializer.parseStruct(json, "SEAnnualAllowAndAdjust")))
        // Nothing held or other figures held: it can be sent, the latter shown old against new; HMRC's copy of it: nothing to send.
        assertTrue(AnnualSummaryResult(se, "2025-26", Result.success(annual), held("")).isSuccessful())
        val other = AnnualSummaryResult(se, "2025-26", Result.success(annual), held("""{"allowances":{"tradingIncomeAllowance":900}}"""))
        assertTrue(other.isSuccessful() && other.isConfirmed())
        assertFalse(AnnualSummaryResult(se, "2025-26", Result.success(annual), held(body(annual.getDataStruct()).dropLast(1) + ""","submittedOn":"2026-05-01T10:00:00Z"}""")).isSuccessful())

        // Losses and claims: the form as HMRC keeps it; declared once HMRC holds the same.
        val form = LossesAndClaimsComparison.fetchLossesAndClaims(workbook, se).getOrThrow()
        assertTrue(form.matchesSubmission(LossesAndClaimsData(DataStructSerializer.parseStruct(
            """{"claims":{"carrySideways":{"currentYearGeneralIncome":1200.5},"carryForward":{"currentYearLosses":300}},"losses":{"broughtForwardLosses":10}}""", "LossesAndClaims"))))
        val none = LossesAndClaimsComparison(se, "2025-26", Result.success(form), Result.success(LossesAndClaimsData()))
        assertTrue(none.isValid && none.declaredStatus == "Undeclared")
        val sent = LossesAndClaimsData(DataStructSerializer.parseStruct(body(form.dataStruct).dropLast(1) + ""","submittedOn":"2026-05-01T10:00:00Z"}""", "LossesAndClaims"))
        val declared = LossesAndClaimsComparison(se, "2025-26", Result.success(form), Result.success(sent))
        assertTrue(!declared.isValid && declared.declaredStatus == "Declared")

        // Adjustments: consolidated expenses stand alone, the other expense lines are dropped.
        assertEquals("""{"income":{"turnover":120.5},"expenses":{"consolidatedExpenses":-50.0}}""",
            body(SeBsasSubmission.consolidateBsas(workbook, se).getOrThrow().dataStruct))
    }
}

/** The end of year against the HMRC stand-in (started by .ci/run), through the program's HMRC calls. */
class EndOfYearHmrcTest {
    private val hmrc = HmrcApiTest()
    private val year = "2025-26"
    private fun struct(json: String, name: String) = DataStructSerializer.parseStruct(json, name)

    @Test
    fun lossesAndClaimsAndAnAdjustableSummary() = runBlocking {
        val client = hmrc.signedInClient(mutableListOf())
        client.setUpAppClient().getOrThrow()
        val nino = client.createTestUser(listOf("national-insurance", "mtd-income-tax")).getOrThrow().nino!!
        client.setTokens("EndOfYear", "", "", "")
        hmrc.asBrowser { client.grantAuthority("EndOfYear", setOf(OAuthScope.ITSA)) }.getOrThrow()
        val id = client.createTestBusiness(nino, CreateBusinessDetailsInput(typeOfBusiness = "self-employment", tradingName = "Shop")).getOrThrow()

        // Losses and claims: none held, then created, amended (HMRC's copy is what was sent) and deleted.
        assertTrue(client.fetchLossesAndClaims(nino, id, year).isFailure)
        for (json in listOf("""{"claims":{"carryForward":{"currentYearLosses":300}}}""", """{"claims":{"carrySideways":{"currentYearGeneralIncome":50}},"losses":{"broughtForwardLosses":10}}""")) {
            val sent = LossesAndClaimsData(struct(json, "LossesAndClaims"))
            client.submitLossesAndClaims(nino, id, year, sent).getOrThrow()
            val held = client.fetchLossesAndClaims(nino, id, year).getOrThrow()
            assertTrue(held.matchesSubmission(sent) && !held.submittedOn.isNullOrBlank(), json)
        }
        client.deleteLossesAndClaims(nino, id, year).getOrThrow()
        assertTrue(client.fetchLossesAndClaims(nino, id, year).isFailure)

        // An adjustable summary over the year's updates: triggered, listed for the tax year, then adjusted.
        client.submitSelfEmploymentCumulative(nino, id, year, SelfEmploymentPeriod(struct(
            """{"periodDates":{"periodStartDate":"2025-04-06","periodEndDate":"2026-04-05"},"periodIncome":{"turnover":1000}}""", "SelfEmploymentPeriod"))).getOrThrow()
        val period = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod("2025-04-06", "2026-04-05")
        val calculationId = client.triggerAdjustableSummary(nino, TriggerBusinessSourceAdjustableSummaryPayload(period, "self-employment", id)).getOrThrow()
        val listed = AdjustableSummaries(struct(client.listAdjustableSummaries(nino, year).getOrThrow(), "BSAdjustableSummaries"))
        assertEquals(listOf(calculationId), listed.businessSources.single { it.businessId == id }.summaries.map { it.calculationId })
        client.submitAdjustments(nino, "self-employment", calculationId, year, """{"income":{"turnover":120.5}}""").getOrThrow()
        val adjusted = AdjustableSummary(struct(client.fetchAdjustableSummary(nino, "self-employment", calculationId, year).getOrThrow(), "SEBSAdjustableSummary"))
        // HMRC shows it adjusted (the dialog then shows HMRC's adjustments and offers no more).
        assertTrue(adjusted.typeName.isNotBlank())
        assertEquals("""{"income":{"turnover":120.5}}""", Json.encodeToString(DataStructSerializer, adjusted.entry!!.dataStruct))
    }
}
