/*
 * Tests the final return's sections and neighbouring HMRC endpoints against a running HMRC
 * service: rows in the workbook's key-then-values shape fill each section's schema struct, which
 * is compared with HMRC's copy, sent, read back and compared again. Every test that calls HMRC
 * starts with signedIn, which uses HmrcApiTest's helpers to sign in, create a test user with
 * income tax and grant ITSA authority; the nino it returns keys every later call. Further tests
 * cover refusals, savings accounts, CIS deductions, state benefits, employments, the calculation,
 * and marriage allowance through the app model's submitFlow. Two tests need no server.
 */
package unnamed

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.put
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import uk.co.norviria.pcmtd.data.FilePair
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefit
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefits
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * The final return's sections against the HMRC stand-in (started by .ci/run): the workbook's MTD_* rows
 * become the section, which is compared with HMRC's copy, sent with Update HMRC, and then matches.
 */
class FinalReturnSectionsTest {
    /**
     * Used only for its signedInClient and asBrowser helpers; building it also sets the server
     * system properties and starts Koin when no context exists yet.
     */
    private val hmrc = HmrcApiTest()
    private val year = "2024-25"

    private fun text(s: String) = StringCell(s, "B2", "MTD_FinalReturn")
    private fun num(d: Double) = NumericCell(d, "B2", "MTD_FinalReturn")
    /**
     * Builds one sheet row: the full key, paired with a label cell holding the key's last dotted
     * part, then the values. For example, row("seafarers.nameOfShip", text("Ship A"), text("Ship
     * B")) gives "seafarers.nameOfShip" to ["nameOfShip", "Ship A", "Ship B"]; a key with no dot
     * keeps its whole name as the label.
     */
    private fun row(key: String, vararg values: DataCell) = key to listOf<DataCell>(text(key.substringAfterLast('.'))) + values

    /**
     * Looks up the struct name of the section's endpoint, takes its schema with requireStruct,
     * writes each row under its key through one StructWriter and returns that struct. An empty row
     * list writes nothing, which is how the delete case sends a section with no figures; getValue
     * throws for a section with no endpoint entry.
     */
    private fun fileSection(section: ReturnSection, rows: List<Pair<String, List<DataCell>>>): DataStruct =
        SchemaDefinitions.requireStruct(finalReturnEndpoints.getValue(section).struct).also { struct ->
            val writer = StructWriter(struct)
            rows.forEach { (key, values) -> writer.writeValues(key, values) }
        }

    /**
     * Steps run in this order: set up the app client, create the test user, register account
     * "Final" with setTokens, then grant authority to that same account name while asBrowser
     * follows the printed sign-in address. Any failed step throws through getOrThrow, and the !!
     * throws if the user has no nino.
     */
    private suspend fun signedIn(): Pair<HmrcApi, String> {
        val client = hmrc.signedInClient(mutableListOf())
        client.setUpAppClient().getOrThrow()
        val nino = client.createTestUser(listOf("national-insurance", "mtd-income-tax")).getOrThrow().nino!!
        client.setTokens("Final", "", "", "")
        hmrc.asBrowser { client.grantAuthority("Final", setOf(OAuthScope.ITSA)) }.getOrThrow()
        return client to nino
    }

    /**
     * mapOf keeps this order, so the loop sends the sections as listed. Each OTHER_DEDUCTIONS row
     * carries two values, one column per ship, and the child benefit section includes the amount
     * that the refusal test leaves out.
     */
    private val sections = mapOf(
        ReturnSection.UK_DIVIDENDS to listOf(row("ukDividends", num(1200.5)), row("otherUkDividends", num(30.0))),
        ReturnSection.FOREIGN_DIVIDENDS to listOf(row("foreignDividend.countryCode", text("FRA")), row("foreignDividend.taxableAmount", num(80.0))),
        ReturnSection.SAVINGS_INCOME to listOf(row("securities.grossAmount", num(500.0)), row("securities.taxTakenOff", num(100.0))),
        ReturnSection.OTHER_DEDUCTIONS to listOf(
            row("seafarers.nameOfShip", text("Ship A"), text("Ship B")), row("seafarers.amountDeducted", num(10.0), num(20.0)),
            row("seafarers.fromDate", text("2024-05-01"), text("2024-07-01")), row("seafarers.toDate", text("2024-06-01"), text("2024-08-01"))),
        ReturnSection.PENSION_RELIEFS to listOf(row("pensionReliefs.regularPensionContributions", num(1500.0))),
        ReturnSection.CHARITABLE_GIVING to listOf(row("giftAidPayments.totalAmount", num(250.0))),
        ReturnSection.FOREIGN_RELIEFS to listOf(row("foreignTaxCreditRelief.amount", num(45.0))),
        ReturnSection.DISCLOSURES to listOf(row("taxAvoidance.srn", text("12345678")), row("taxAvoidance.taxYear", text("2023-24"))),
        ReturnSection.HIGH_INCOME_CHILD_BENEFIT to listOf(row("amountOfChildBenefitReceived", num(1000.0)), row("numberOfChildren", num(2.0))),
        ReturnSection.WINTER_FUEL_PAYMENT to listOf(row("winterFuelPayment", num(200.0))),
    )

    @Test
    fun eachSectionIsComparedUpdatedAndThenMatches() = runBlocking {
        val (client, nino) = signedIn()
        for ((section, rows) in sections) {
            val file = fileSection(section, rows)
            assertTrue(file.hasData(), "$section rows were not read")
            assertNull(file.validityCheck(), "$section")
            // HMRC holds nothing yet: the comparison shows the file's figures as changes.
            val before = client.getReturnSection(nino, year, section).getOrThrow()
            assertNull(before, "$section")
            assertFalse(file.isDataMatch(before, listOf("submittedOn")), "$section")

            client.saveReturnSection(nino, year, section, file).getOrThrow()
            val after = client.getReturnSection(nino, year, section).getOrThrow()
            assertTrue(file.isDataMatch(after, listOf("submittedOn")), "$section: HMRC's copy differs from the file")
            assertFalse(fileSection(section, rows.dropLast(1)).isDataMatch(after, listOf("submittedOn")), "$section")
        }
        // A section the file no longer holds is deleted at HMRC.
        client.saveReturnSection(nino, year, ReturnSection.UK_DIVIDENDS, fileSection(ReturnSection.UK_DIVIDENDS, emptyList())).getOrThrow()
        assertNull(client.getReturnSection(nino, year, ReturnSection.UK_DIVIDENDS).getOrThrow())
    }

    @Test
    fun hmrcRefusesNegativeFiguresAndMissingRequiredFields() = runBlocking {
        val (client, nino) = signedIn()
        // Takes the status and body from a failed call; if the call succeeds, exceptionOrNull
        // gives null and the cast throws, failing the test.
        fun refusal(result: Result<*>) = (result.exceptionOrNull() as HmrcApiException).let { it.status.value to it.body }

        val negative = fileSection(ReturnSection.UK_DIVIDENDS, listOf(row("ukDividends", num(-5.0))))
        val (status, body) = refusal(client.amendReturnSection(nino, year, ReturnSection.UK_DIVIDENDS, negative))
        assertEquals(400, status)
        assertTrue("FORMAT_VALUE" in body && "/ukDividends" in body, body)

        // The file's own check finds the missing amount first; HMRC refuses it the same way.
        val noAmount = fileSection(ReturnSection.HIGH_INCOME_CHILD_BENEFIT, listOf(row("numberOfChildren", num(2.0))))
        assertTrue(noAmount.validityCheck() != null)
        val (status2, body2) = refusal(client.amendReturnSection(nino, year, ReturnSection.HIGH_INCOME_CHILD_BENEFIT, noAmount))
        assertEquals(400, status2)
        assertTrue("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED" in body2 && "/amountOfChildBenefitReceived" in body2, body2)

        // Seafarer fields without nameOfShip: the error path names entry 0, and the read after it
        // shows HMRC kept nothing from the refused call.
        val noShip = fileSection(ReturnSection.OTHER_DEDUCTIONS, listOf(row("seafarers.amountDeducted", num(10.0)),
            row("seafarers.fromDate", text("2024-05-01")), row("seafarers.toDate", text("2024-06-01"))))
        assertTrue("/seafarers/0/nameOfShip" in refusal(client.amendReturnSection(nino, year, ReturnSection.OTHER_DEDUCTIONS, noShip)).second)
        assertNull(client.getReturnSection(nino, year, ReturnSection.OTHER_DEDUCTIONS).getOrThrow())
    }

    @Test
    fun ukSavingsAccountsAreAddedAndTheirInterestKept() = runBlocking {
        val (client, nino) = signedIn()
        // A new user has no accounts; a second account with an existing name is refused, and the
        // summary stored under the returned id reads back equal.
        assertEquals(emptyList(), client.listUkSavingsAccounts(nino).getOrThrow())
        val id = client.addUkSavingsAccount(nino, "Joint Saver").getOrThrow()
        assertEquals(listOf("Joint Saver"), client.listUkSavingsAccounts(nino).getOrThrow().map { it.accountName })
        assertTrue(client.addUkSavingsAccount(nino, "Joint Saver").isFailure)
        val summary = kotlinx.serialization.json.buildJsonObject { put("taxedUkInterest", kotlinx.serialization.json.JsonPrimitive(12.5)) }
        client.amendUkSavingsAnnualSummary(nino, year, id, summary).getOrThrow()
        assertEquals(summary, client.getUkSavingsAnnualSummary(nino, year, id).getOrThrow())
    }

    @Test
    fun aSavingsAccountWithNoInterestNeedsNoChange() {
        // Needs no server: taxed and untaxed interest of 0 count as matched even though HMRC lists
        // no accounts, so nothing is sent for it.
        val file = UkSavingsAccountsData(DataStructSerializer.parseStruct(
            """{"UKSavingsAccounts":[{"accountName":"Joint Saver","taxedUkInterest":0,"untaxedUkInterest":0}]}""", "UkSavingsAccounts"))
        assertTrue(UkSavingsComparison(Result.success(file), UKSavingsAccounts(emptyList())).isMatched)
    }

    @Test
    fun anAmendedStartDateIsSentAsAnUpdate() {
        // HMRC holds b1 at 800.0 from 2024-05-01; the amendment moves the start to 2024-06-01, so
        // amount 900 changes date and amount while 800 changes the date alone.
        val held = StateBenefits(listOf(StateBenefit("jobSeekersAllowance", "2024-05-01", benefitId = "b1", endDate = "2024-08-01", amount = 800.0)))
        fun model(amount: Int) = StateBenefitsDataModel(Result.success(StateBenefitAmendments(DataStructSerializer.parseStruct(
            """{"stateBenefitAmendments":[{"benefitType":"jobSeekersAllowance","startDate":"2024-05-01","amendStartDate":"2024-06-01",
            "endDate":"2024-08-01","amount":$amount}]}""", "StateBenefitAmendments"))), Result.success(held))
        // With a new amount: the date request carries the amended start date.
        assertEquals(mapOf("b1" to StateBenefitsDataModel.AmendStateBenefitDate("2024-06-01", "2024-08-01")), model(900).toAmendDateRequests().getOrThrow())
        // With the same amount the new start date alone makes it an Update.
        assertEquals(setOf("Update"), model(800).changesByType.keys)
    }

    @Test
    fun cisSubmissionsAndStateBenefitsAreKeptByTheirIds() = runBlocking {
        val (client, nino) = signedIn()
        assertFalse(client.getCisDeductions(nino, year).getOrThrow().hasCisDeductions())
        val file = CisDeductions(DataStructSerializer.parseStruct("""{"cisDeductions": [{"fromDate": "2024-04-06", "toDate": "2025-04-05",
            "contractorName": "Build Ltd", "employerRef": "123/AB56797", "periodData": [{"deductionFromDate": "2024-04-06",
            "deductionToDate": "2024-05-05", "deductionAmount": 300.0, "grossAmountPaid": 1500.0}]}]}""", "CISDeductions"))
        val entry = file.cisDeductions.single()
        // Before creation the employer reference shows as added; the id create returns is what
        // HMRC then reports as firstSubmissionId, and the total is the single period's 300.0.
        val before = CisDeductionsComparison(Result.success(file), client.getCisDeductions(nino, year))
        assertEquals(listOf("123/AB56797"), before.getAdded().map { it.employerRef })
        assertFalse(before.isMatched)
        val id = client.createCisDeductions(nino, entry.dataStruct).getOrThrow()
        val held = client.getCisDeductions(nino, year).getOrThrow()
        assertEquals(id, held.cisDeductions.single().firstSubmissionId)
        assertTrue(CisDeductionsComparison(Result.success(file), Result.success(held)).isMatched, "HMRC's copy differs from the file")
        assertEquals(300.0, held.totalDeductionAmount)
        client.amendCisDeductions(nino, id, entry.dataStruct).getOrThrow()
        client.deleteCisDeductions(nino, year, id).getOrThrow()
        assertFalse(client.getCisDeductions(nino, year).getOrThrow().hasCisDeductions())

        // The test expects this benefit without an end date to be refused; passing null to
        // changeStateBenefit later removes the added benefit.
        assertTrue(client.createStateBenefit(nino, year, "carersAllowance", "2024-05-01", null).isFailure)
        val benefitId = client.createStateBenefit(nino, year, "jobSeekersAllowance", "2024-05-01", "2024-08-01").getOrThrow()
        client.amendStateBenefitAmounts(nino, year, benefitId, 800.0, 10.0).getOrThrow()
        val benefit = client.listStateBenefits(nino, year).getOrThrow().customerAddedStateBenefits!!.single()
        assertEquals(listOf("jobSeekersAllowance", benefitId, "2024-08-01"), listOf(benefit.benefitType, benefit.benefitId, benefit.endDate))
        assertEquals(800.0, benefit.amount)
        client.changeStateBenefit(nino, year, benefitId, null).getOrThrow()
        assertTrue(client.listStateBenefits(nino, year).getOrThrow().customerAddedStateBenefits.isNullOrEmpty())
    }

    @Test
    fun marriageAllowanceIsClaimedOnceAndANewBenefitMatchesAfterOneUpdate() = runBlocking {
        val (client, nino) = signedIn()
        val crypto = HttpConfig(StandardPBEStringEncryptor().apply { setPassword("test-only") })
        val settings = SettingsStore()
        // Full app model on a fresh SettingsStore with a controller on Dispatchers.Default; the
        // CSV holds a marriage allowance claim and a new jobseeker's allowance, each section under
        // its title line.
        val model = AppModel(MtdController(settings, client, crypto, CoroutineScope(Dispatchers.Default)), settings,
            DataImporter(SchemaDefinitions, settings, crypto))
        val file = createTempFile(suffix = ".csv").toFile().apply {
            writeText("Marriage Allowance\nspouseOrCivilPartnerNino,AB123456C\nspouseOrCivilPartnerSurname,Smith\n" +
                "State Benefit Amendments\nbenefitType,jobSeekersAllowance\nstartDate,2024-05-01\namount,800\n")
        }
        val repository = model.dataImporter.loadPairs(listOf(FilePair(file.path, "")), nino).getOrThrow()
        // One Update HMRC: its outcome, or null when nothing was sent.
        suspend fun update(save: () -> Unit) = coroutineScope {
            val outcome = async(start = CoroutineStart.UNDISPATCHED) {
                withTimeoutOrNull(3000) { model.submitFlow.first { it !is SubmissionProgress.HmrcWait } }
            }
            save()
            outcome.await()
        }
        // Null when the loaded return has no marriage allowance section.
        fun claimMatched() = model.finalReturnState().value.getSection(ReturnQuestion.MARRIAGE_ALLOWANCE)?.dataMatch
        model.loadFinalReturn(repository, nino, year)
        assertEquals(false, claimMatched())
        assertIs<SubmissionProgress.Success>(update { model.saveMarriageAllowance(nino, model.marriageAllowance().value!!) })
        assertEquals(true, claimMatched(), "the claim made counts")
        // Merges the file's benefit rows with HMRC's list before the model sends them.
        val benefits = BenefitsCombiner().combine(StateBenefitsMapper()(repository), client.listStateBenefits(nino, year))
        assertIs<SubmissionProgress.Success>(update { model.saveStateBenefits(nino, year, benefits) })

        // The files read again: HMRC has no read of the claim, so it is offered again and refused as active, which counts too.
        model.loadFinalReturn(repository, nino, year)
        assertEquals(true, model.finalReturnState().value.getSection(ReturnQuestion.STATE_PENSION)?.dataMatch, "the new benefit's amounts were not sent")
        assertEquals(false, claimMatched())
        // The resent claim fails, yet the model marks it as an active-claim refusal, and that mark
        // makes the section count as matched.
        assertIs<SubmissionProgress.Failure>(update { model.saveMarriageAllowance(nino, model.marriageAllowance().value!!) })
        assertTrue(model.marriageAllowance().value!!.isActiveClaimRule)
        assertEquals(true, claimMatched(), "a claim refused as active counts")
        // Matched: a further Update sends none.
        assertNull(update { model.saveMarriageAllowance(nino, model.marriageAllowance().value!!) })
    }

    @Test
    fun customEmploymentsAreAddedWithTheirFinancialDetails() = runBlocking {
        val (client, nino) = signedIn()
        assertTrue(client.getEmploymentDetails(nino, year).getOrThrow().hasAnyEmployment().not())
        val payload = uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel.CreateEmploymentPayload(
            "123/AB12345", "Shop Ltd", "2024-04-06", null, "P1", false)
        // The returned id is what the later read reports as employmentId and what changeEmployment
        // takes; the tips go through a separate non-PAYE income part.
        val id = client.addCustomEmployment(nino, year, payload).getOrThrow()
        val details = DataStructSerializer.parseStruct("""{"pay": {"taxablePayToDate": 21000.0, "totalTaxToDate": 2000.0}, "benefitsInKind": {"car": 300.0}}""",
            "EmploymentFinancialDetails")
        assertTrue(details.hasData())
        client.amendEmploymentFinancialDetails(nino, year, id, details).getOrThrow()
        client.saveEmploymentIncomePart(nino, year, "non-paye",
            kotlinx.serialization.json.buildJsonObject { put("nonPayeIncome", kotlinx.serialization.json.buildJsonObject { put("tips", 75.0) }) }).getOrThrow()
        val held = client.getEmploymentDetails(nino, year).getOrThrow()
        val employment = held.customEmployments.single()
        assertEquals(listOf(id, "Shop Ltd", "2024-04-06"), listOf(employment.employmentId, employment.employerName, employment.startDate))
        assertTrue(details.isDataMatch(employment.financialDetail!!.dataStruct), "financial details differ")
        assertEquals(75.0, held.nonPayeEmployment?.nonPayeIncome?.tips)
        // The test expects a custom employment cannot be ignored; null removes it, leaving no
        // employment at all.
        assertTrue(client.changeEmployment(nino, year, id, "ignore").isFailure)
        client.changeEmployment(nino, year, id, null).getOrThrow()
        assertFalse(client.getEmploymentDetails(nino, year).getOrThrow().hasAnyEmployment())
    }

    @Test
    fun theCalculationCountsTheSectionsIncome() = runBlocking {
        val (client, nino) = signedIn()
        client.saveReturnSection(nino, year, ReturnSection.UK_DIVIDENDS,
            fileSection(ReturnSection.UK_DIVIDENDS, listOf(row("ukDividends", num(20000.0))))).getOrThrow()
        // The returned id picks this run out of the list; 20,000 less 12,570 is 7,430, and 7,430
        // at 20% gives the 1,486.0 expected.
        val id = client.triggerCalculation(nino, year, "in-year").getOrThrow()
        // 20,000 less the personal allowance of 12,570, taxed at the basic rate.
        assertEquals(1486.0, client.listCalculations(nino, year).getOrThrow().calculations.single { it.calculationId == id }.liabilityAmount)
    }
}
