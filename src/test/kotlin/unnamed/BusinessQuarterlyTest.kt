/*
 * Tests how self-employment and property quarters are dated and given statuses, and how quarterly
 * submission bodies are built from a small in-memory workbook. The workbook helper loads a
 * self-employment block whose three quarter columns hold running totals, then appends each test's
 * extra rows before loadAll. Obligation tests compare the quarters produced from a reporting
 * basis, from a business's quarterly choice and from HMRC obligation lists. Later tests check the
 * start date of a third-quarter update, the guard on the variance warning, and which expense lines
 * survive for UK and foreign property. A second class checks when a fourth cumulative quarter is
 * refused for want of a licence.
 */
package unnamed

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcmtd.data.KeyData
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.ObligationStatus
import uk.co.norviria.pcmtd.data.TestBusiness.QuarterlyTypeChoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BusinessQuarterlyTest {
    /**
     * Shared business summary; its businessId is the key in every map built below.
     */
    private val se = BusinessSummary("self-employment", "XAIS00000000001", "Shop")

    @Test
    fun obligationStates() {
        // Standard quarters end on the 5th; a period counts as fulfilled once HMRC's copy reaches its end.
        val standard = IEReturnDetail.returnDatesForYear("2025-26", ReportingBasis.STANDARD, null, LocalDate(2025, 10, 5))
        assertEquals(listOf("2025-07-05", "2025-10-05", "2026-01-05", "2026-04-05"), standard.map { it.periodEndIso })
        assertEquals(listOf(true, true, false, false), standard.map { it.isFulfilled() })
        // Every standard quarter starts on 6 April, so each period is cumulative from the start of
        // the year.
        assertTrue(standard.all { it.periodStartIso == "2025-04-06" })
        assertEquals("2026-05-07", standard[3].dueByIso)
        // Calendar quarters, and the start stays 1 April only after a calendar choice.
        val calendar = IEReturnDetail.returnDatesForYear("2025-26", ReportingBasis.CALENDAR, ReportingBasis.CALENDAR, null)
        assertEquals(listOf("2025-06-30", "2025-09-30", "2025-12-31", "2026-03-31"), calendar.map { it.periodEndIso })
        assertTrue(calendar.all { it.isOpen() && it.periodStartIso == "2025-04-01" })

        // The business's choice drives the cumulative quarters; HMRC's obligations the non-cumulative ones.
        val detail = BusinessDetail(businessId = se.businessId, typeOfBusiness = se.typeOfBusiness,
            quarterlyTypeChoice = QuarterlyTypeChoice("calendar", "2025-26"))
        val data = BusinessData(KeyData("AA123456A", "", "2025-26"), listOf(se), mapOf(se.businessId to detail))
        // The map pairs the business with a value ending "2025-06-30", the end of the first
        // calendar quarter, so quarter 1 is FULFILLED and quarter 2 is OPEN.
        val cumulative = IEReturnDetail.detailsByBusiness(data, mapOf(se.businessId to ("x" to "2025-06-30")), emptyList(), true)
        assertEquals(listOf(ObligationStatus.FULFILLED, ObligationStatus.OPEN), cumulative[se.businessId]!!.take(2).map { it.status })
        // The business chose calendar quarters for 2025-26, so the first period starts on 1 April
        // rather than 6 April.
        assertEquals("2025-04-01", cumulative[se.businessId]!![0].periodStartIso)
        // The details are deliberately out of order and include one for 2099; the result holds
        // only quarters 1 and 2, ordered by quarter, with the 2099 period absent.
        val obligations = listOf(IncomeAndExpenditureObligations.Obligation(se.typeOfBusiness, se.businessId, listOf(
            IncomeAndExpenditureObligations.ObligationDetail("2025-07-06", "2025-10-05", "2025-11-07", "open"),
            IncomeAndExpenditureObligations.ObligationDetail("2025-04-06", "2025-07-05", "2025-08-07", "fulfilled", "2025-08-01"),
            IncomeAndExpenditureObligations.ObligationDetail("2099-01-06", "2099-04-05", "2099-05-07", "open"),
        )))
        val periodic = IEReturnDetail.detailsByBusiness(data, emptyMap(), obligations, false)[se.businessId]!!
        assertEquals(listOf(1 to ObligationStatus.FULFILLED, 2 to ObligationStatus.OPEN), periodic.map { it.quarter to it.status })
    }

    /**
     * Cell helpers fix the cell references and the sheet tag, so tests vary only the values.
     */
    private fun text(s: String) = StringCell(s, "A1", "MTD_SE")
    private fun num(d: Double) = NumericCell(d, "B1", "MTD_SE")
    /**
     * Null values are padded with empty text cells, keeping each value in its column.
     */
    private fun row(label: String, vararg values: DataCell?) = listOf(text(label)) + values.map { it ?: text("") }

    /**
     * getOrThrow on every load makes the test fail on the first rejected row; extra rows go after
     * the base self-employment rows.
     */
    private fun workbook(vararg extra: List<DataCell>) = DataRepository(SchemaDefinitions, "AA123456A").apply {
        listOf(
            row("Self Employment"), row("typeOfBusiness", text("self-employment")), row("tradingName", text("Shop")),
            row("Quarterly Updates"),
            row("cumulativePeriodEnding", text("Quarter 1"), text("Quarter 2"), text("Quarter 3")),
            row("turnover", num(1000.0), num(2500.0), num(3600.0)),
            row("consolidatedExpenses", num(100.0), num(300.0), num(450.0)),
            *extra,
        ).forEach { load(it).getOrThrow() }
        loadAll().getOrThrow()
    }

    @Test
    fun cumulativePeriodFromTheWorkbook() {
        // Quarter 2 reads the second column, so the body carries the running totals 2500 and 300,
        // not the differences from quarter 1.
        val period = QuarterlySubmission.loadQuarterlySubmission(workbook(), se, 2, "2025-04-06", "2025-10-05", true).getOrThrow()
        assertEquals("2025-04-06" to "2025-10-05", period.fromDate to period.toDate)
        val body = Json.encodeToJsonElement(DataStructSerializer, period.dataStruct).jsonObject
        assertEquals(2500.0, body["periodIncome"]!!.jsonObject["turnover"]!!.jsonPrimitive.content.toDouble())
        assertEquals(300.0, body["periodExpenses"]!!.jsonObject["consolidatedExpenses"]!!.jsonPrimitive.content.toDouble())
        assertEquals("2025-10-05", body["periodDates"]!!.jsonObject["periodEndDate"]!!.jsonPrimitive.content)

        // Consolidated expenses win: other expense lines are dropped from the body.
        val mixed = QuarterlySubmission.loadQuarterlySubmission(workbook(row("costOfGoods", num(10.0), num(20.0))), se, 1,
            "2025-04-06", "2025-07-05", true).getOrThrow()
        assertEquals(listOf("consolidatedExpenses"), mixed.expenses!!.dataEntries.filter { it.value != null }.map { it.key.name })
        assertNull(mixed.disallowableExpenses)
    }

    @Test
    fun thirdQuarterRunsFromTheYearsStart() {
        // HMRC's calendar quarters with Q1 and Q2 sent: the tab shows Q2 and Q3, the Q3 update still starts at Q1's start.
        val data = BusinessData(KeyData("AA123456A", "", "2025-26"), listOf(se), mapOf(se.businessId to BusinessDetail(se.businessId, se.typeOfBusiness)))
        val obligations = listOf(IncomeAndExpenditureObligations.Obligation(se.typeOfBusiness, se.businessId, listOf(
            IncomeAndExpenditureObligations.ObligationDetail("2025-04-01", "2025-06-30", "2025-08-07", "fulfilled", "2025-08-01"),
            IncomeAndExpenditureObligations.ObligationDetail("2025-07-01", "2025-09-30", "2025-11-07", "fulfilled", "2025-11-01"),
            IncomeAndExpenditureObligations.ObligationDetail("2025-10-01", "2025-12-31", "2026-02-07", "open"),
        )))
        // With quarters 1 and 2 fulfilled, quarter 3 resolves to the 1 October to 31 December
        // obligation, and cumulativeStart gives 2025-04-01, quarter 1's start.
        val state = NiReturnsState(data, emptyList(), IEReturnDetail.detailsByBusiness(data, emptyMap(), obligations, false))
        val q3 = state.resolve(IEReturnKey(se.businessId, 3))!!.ieReturn
        val period = QuarterlySubmission.loadQuarterlySubmission(workbook(), se, q3.quarter, state.cumulativeStart(se.businessId)!!, q3.periodEndIso, true).getOrThrow()
        assertEquals("2025-04-01" to "2025-12-31", period.fromDate to period.toDate)
    }

    @Test
    fun noVarianceWarningAgainstFiguresSpanningNoDays() {
        // Standard-basis quarter 2, ending 2025-10-05, with no date marking any quarter fulfilled.
        val q2 = IEReturnDetail.returnDatesForYear("2025-26", ReportingBasis.STANDARD, null, null)[1]
        val now = QuarterlySubmission.loadQuarterlySubmission(workbook(), se, 2, "2025-04-06", "2025-10-05", true)
        // HMRC's earlier figures end the day before they start: zero days to scale from.
        val earlier = SelfEmploymentPeriod(DataStructSerializer.parseStruct("""{"periodDates":{"periodStartDate":"2025-04-06",
            "periodEndDate":"2025-04-05"},"periodIncome":{"turnover":2400}}""", "SelfEmploymentPeriod"))
        // A null warning means the comparison with the earlier turnover of 2400 is skipped rather
        // than scaled over zero days.
        assertNull(QuarterlySubmission(IEReturnProcessData("AA123456A", "Shop", se, q2), now, Result.success(earlier)).varianceWarning)
    }

    @Test
    fun ukPropertyConsolidatedExpensesKeepOnlyTheKnownExpenses() {
        // The UK property block holds one quarter: income 900, consolidated expenses 100, premises
        // running costs 40 and residential finance costs 60.
        val repo = workbook(row("UK Property"), row("typeOfBusiness", text("uk-property")), row("Quarterly Updates"),
            row("cumulativePeriodEnding", text("Quarter 1")), row("periodAmount", num(900.0)), row("consolidatedExpenses", num(100.0)),
            row("premisesRunningCosts", num(40.0)), row("residentialFinancialCost", num(60.0)))
        val period = UkPropertyPeriodStatus.buildResult(repo, BusinessSummary("uk-property", "XPIS00000000001"), 1, "2025-04-06", "2025-07-05", true).getOrThrow()
        val expenses = period.getExpenses()!!.getDataStruct()
        // The consolidated 100 and the residential finance cost 60 are kept, while premises
        // running costs are dropped.
        assertEquals(100.0 to 60.0, expenses.getDoubleOrNull("consolidatedExpenses") to expenses.getDoubleOrNull("residentialFinancialCost"))
        assertNull(expenses.getDataValue("premisesRunningCosts"))
    }

    @Test
    fun aForeignPropertyBlockWithOnlyPropertyRowsIsKept() {
        // A second Foreign Property heading holding only another property's quarterly rows.
        val repo = workbook(row("Foreign Property"), row("typeOfBusiness", text("foreign-property")),
            row("propertyName", text("Villa")), row("Quarterly Updates"), row("rentAmount", num(700.0)),
            row("Foreign Property"), row("propertyName", text("Flat")), row("Quarterly Updates"), row("rentAmount", num(800.0)))
        val fp = BusinessSummary("foreign-property", "XFIS00000000001")
        // The lookup is by property name, and the row keys come back lowercased, as "rentamount"
        // shows.
        val flat = repo.resolveData(fp, ReturnSection.QUARTERLY_UPDATES, "Flat").getOrThrow()
        assertEquals(800.0, flat.single { it.first == "rentamount" }.second[1]!!.toDouble())
    }
}

/**
 * Checks cumulativeLicenceRefusal for each quarter, with and without a session checker, and in
 * test mode with debugging on and off.
 */
class LicenceGateTest {
    /**
     * Builds a checker that allows tax years up to the given one; "YYYY-YY" labels compare as
     * strings in year order, so licensedFor("2024-25") refuses "2025-26" with EARLIER_TAX_YEAR.
     */
    private val licensedFor = { year: String -> { taxYear: String -> if (taxYear <= year) LicenceStatus.OK else LicenceStatus.EARLIER_TAX_YEAR } }

    @Test
    fun fourthQuarterNeedsALicence() {
        // Quarters 1 to 3 go whatever the licence.
        (1..3).forEach { assertNull(cumulativeLicenceRefusal(it, false, false, null, "2025-26")) }
        // The fourth: no session is unlicensed; a plan for an earlier year is refused; a current one passes.
        assertEquals(LicenceStatus.NOT_LICENSED, cumulativeLicenceRefusal(4, false, false, null, "2025-26"))
        assertEquals(LicenceStatus.EARLIER_TAX_YEAR, cumulativeLicenceRefusal(4, false, false, licensedFor("2024-25"), "2025-26"))
        assertNull(cumulativeLicenceRefusal(4, false, false, licensedFor("2025-26"), "2025-26"))
        // Test mode skips the check unless debugging is on.
        assertNull(cumulativeLicenceRefusal(4, true, false, null, "2025-26"))
        assertEquals(LicenceStatus.NOT_LICENSED, cumulativeLicenceRefusal(4, true, true, null, "2025-26"))
    }
}
