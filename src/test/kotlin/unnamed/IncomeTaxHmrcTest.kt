/*
 * Exercises the income tax calls of the HMRC client against the server named by the mtd.hmrcBridge
 * property: calculations, final declarations and amendments, coding out, liability adjustments and
 * the self assessment account. Each test starts with grantedClient, which signs in to the account
 * server, sets up the app client, creates a fresh test individual and completes the authority
 * grant by reading the sign-in address from standard output and fetching it as a browser would.
 * Tests that drive the user interface pass that client to modelOn to get a controller and model,
 * then poll with a timeout for results that arrive in the background. The init block writes the
 * system properties that grantedClient reads back and registers one HttpConfig in the global Koin
 * context, which modelOn later fetches.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.CodingOutAmendment

/** The Income Tax tab's HMRC calls against the stand-in (started by .ci/run): calculations, declarations, coding out, adjustments. */
class IncomeTaxHmrcTest {
    /**
     * Every call in this class uses this one tax year, and each test makes a new individual, so no
     * test sees data another test left for that year.
     */
    private val taxYear = "2025-26"

    init {
        // The resolved bridge address is also written back as a system property, because
        // grantedClient reads it from there, and the sign-in default on the next line is built
        // from it.
        val bridge = serverSetting("mtd.hmrcBridge", "http://127.0.0.1:8123").also { System.setProperty("mtd.hmrcBridge", it) }
        System.setProperty("mtd.hmrcSignIn", serverSetting("mtd.hmrcSignIn", "$bridge/oauth/authorize"))
        System.setProperty("mtd.accountServer", serverSetting("mtd.accountServer", "http://127.0.0.1:8124"))
        // Koin can be started only once per process, so the check reuses whatever context already
        // exists when several test instances are constructed.
        if (GlobalContext.getOrNull() == null) startKoin {
            modules(module { single { HttpConfig(StandardPBEStringEncryptor().apply { setPassword("test-only") }) } })
        }
    }

    /** A client granted ITSA access for a new test individual, and that individual's NINO. */
    private suspend fun grantedClient(): Pair<HmrcApi, String> = coroutineScope {
        // getOrThrow ends the test at the sign-in if it fails, rather than letting it surface
        // later as a refused account server call.
        val login = LoginResult.signIn("hmrc-test@example.com", "pw").getOrThrow()
        val http = HttpClient(CIO) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            // The bearer provider supplies this sign-in's tokens to every request sent to the
            // account server through this client.
            install(Auth) { bearer { loadTokens { login.tokens } } }
            defaultRequest { url("$accountServerUrl/") }
        }
        // Binding port 0 lets the system pick a free local port; the socket is closed at once and
        // only the port number is passed on.
        val client = HmrcApi(System.getProperty("mtd.hmrcBridge"), "mtd", "ItsaBridge", ServerSocket(0).use { it.localPort }).apply {
            sandbox = true
            accountServer = ApiClient(http)
            logCallback = { _, _, _ -> }
        }
        // Setup runs before test user creation and the grant, which is the same order VatTest
        // follows.
        client.setUpAppClient().getOrThrow()
        // The two service names request an individual enrolled for income tax; nino!! fails the
        // test if no NINO comes back.
        val nino = client.createTestUser(listOf("national-insurance", "mtd-income-tax")).getOrThrow().nino!!
        // Empty tokens are registered under the same account name that grantAuthority is called
        // with below.
        client.setTokens("Ann", "", "", "")
        // Act as the browser: follow the sign-in address that the client prints.
        val out = System.out
        // seen is written by whichever thread prints and read by the polling coroutine, so both
        // sides lock on it.
        val seen = ByteArrayOutputStream()
        // The replacement stream sends every byte on to the real console and keeps a copy for the
        // scan below; autoflush makes each println visible to the scan straight away.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); synchronized(seen) { seen.write(b) } }
        }, true))
        // Launched as a child of coroutineScope so that it runs while grantAuthority is waiting;
        // the finally below cancels it whether the grant succeeds or fails.
        val browser = launch {
            val marker = "Open this address in a browser: "
            var url: String? = null
            while (url == null) {
                delay(50)
                // All output so far is rescanned every 50 ms. The first line containing the marker
                // gives the text after it, trimmed, as the address to fetch.
                url = synchronized(seen) { seen.toString() }.lines().firstOrNull { marker in it }?.substringAfter(marker)?.trim()
            }
            // The response is not checked; the result of grantAuthority decides whether the test
            // goes on.
            HttpClient(CIO).use { it.get(url) }
        }
        // The finally stops the poller and restores System.out even when the grant throws, so
        // later tests do not keep printing through the copying stream.
        try { client.grantAuthority("Ann", setOf(OAuthScope.ITSA)).getOrThrow() } finally { browser.cancel(); System.setOut(out) }
        client to nino
    }

    /** The program's controller and model over [hmrc], as the main window joins them. */
    private fun modelOn(hmrc: HmrcApi): Pair<MtdController, InvitationService> {
        // Each call gets a fresh SettingsStore, shared by the controller, the importer and the
        // service.
        val settings = SettingsStore()
        val crypto = GlobalContext.get().get<HttpConfig>()
        // SupervisorJob keeps a failing child coroutine from cancelling the controller's other
        // work; the tests cancel the model scope and close the controller themselves.
        val controller = MtdController(settings, hmrc, crypto, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        return controller to InvitationService(controller, settings, DataImporter(SchemaDefinitions, settings, crypto))
    }

    /**
     * Gives the HTTP status of a failed call, or null when the call succeeded or failed with
     * something other than HmrcApiException. A success therefore also fails an assertEquals
     * against a status code.
     */
    private fun status(r: Result<*>) = (r.exceptionOrNull() as? HmrcApiException)?.status?.value

    @Test
    fun calculationsFinalDeclarationAndAmendment() = runBlocking {
        val (hmrc, nino) = grantedClient()
        // Each trigger returns the calculation id that the retrieve and submit calls take.
        val inYear = hmrc.triggerCalculation(nino, taxYear, "in-year").getOrThrow()
        val calc = hmrc.retrieveCalculation(nino, taxYear, inYear).getOrThrow()
        // A new individual has no income, so the full personal allowance of 12570 applies and
        // nothing is due.
        assertEquals(12570, calc.calculation!!.allowancesAndDeductions!!.personalAllowance)
        assertEquals(0.0, calc.calculation!!.taxCalculation!!.totalIncomeTaxAndNicsDue)
        // single() also checks that exactly one calculation exists at this point.
        assertEquals("in-year", hmrc.listCalculations(nino, taxYear).getOrThrow().calculations.single().calculationType)

        // Neither an in-year calculation nor an amendment before any declaration is accepted.
        assertEquals(422, status(hmrc.submitFinalDeclaration(nino, taxYear, inYear, "final-declaration")))
        assertEquals(400, status(hmrc.triggerCalculation(nino, taxYear, "intent-to-amend")))

        // A final declaration is accepted only against an intent-to-finalise calculation, not
        // against the in-year one above.
        val finalise = hmrc.triggerCalculation(nino, taxYear, "intent-to-finalise").getOrThrow()
        hmrc.submitFinalDeclaration(nino, taxYear, finalise, "final-declaration").getOrThrow()
        // A second final declaration on the same calculation is refused with 422.
        assertEquals(422, status(hmrc.submitFinalDeclaration(nino, taxYear, finalise, "final-declaration")))
        // After the declaration, the finalising calculation's metadata carries a finalisation
        // timestamp.
        assertTrue(hmrc.retrieveCalculation(nino, taxYear, finalise).getOrThrow().metadata.finalisationTimestamp != null)

        // The same trigger was refused with 400 before any declaration; now that one exists, it
        // succeeds.
        val amend = hmrc.triggerCalculation(nino, taxYear, "intent-to-amend").getOrThrow()
        // An amendment calculation is refused with final-declaration and accepted with
        // confirm-amendment.
        assertEquals(422, status(hmrc.submitFinalDeclaration(nino, taxYear, amend, "final-declaration")))
        hmrc.submitFinalDeclaration(nino, taxYear, amend, "confirm-amendment").getOrThrow()
        // Each of the three calculations is listed under the type it was last used with: in-year
        // stays in-year, the finalising one shows as final-declaration and the amendment as
        // confirm-amendment.
        assertEquals(setOf("in-year", "final-declaration", "confirm-amendment"),
            hmrc.listCalculations(nino, taxYear).getOrThrow().calculations.map { it.calculationType }.toSet())

        // The assist report is requested for the finalised calculation; with no income on record,
        // it includes the message checked below.
        val report = hmrc.produceAssistReport(nino, taxYear, finalise).getOrThrow()
        assertTrue(report.messages!!.any { it.title == "No income recorded" })
    }

    @Test
    fun aRefusedCallDuringAJobIsKeptForTheWindowsToShow() = runBlocking {
        val (hmrc, nino) = grantedClient()
        val (controller, model) = modelOn(hmrc)
        // An amendment before any final declaration: HMRC refuses it.
        model.triggerFinalCalculation(nino, taxYear, "intent-to-amend")
        // Polls every 50 ms for up to 10 seconds; single() also checks that exactly one message
        // was logged.
        val shown = withTimeout(10_000) {
            while (controller.logMessages.isEmpty()) delay(50)
            controller.logMessages.single()
        }
        assertEquals(AppMessage.Severity.ERROR, shown.severity)
        // The error code from the refusal is carried into the shown message, and passing the
        // message as the assertion text shows it if the check fails.
        assertTrue("RULE_DECLARATION_NOT_RECEIVED" in shown.message, shown.message)
        // Cancelling the model scope and closing the controller stops the background work started
        // by this test.
        model.scope.cancel()
        controller.close()
    }

    @Test
    fun theTriggerButtonComesBackWhenHmrcRefusesTheCalculation() = runBlocking {
        val (hmrc, _) = grantedClient()
        val (controller, model) = modelOn(hmrc)
        // A mistyped NINO: HMRC refuses the calculation, so no new list arrives to clear the spinner.
        val account = ActiveAccount(AccountSettings(name = "Ann", nino = "AB12345", activeTaxYear = taxYear), null)
        // busy plays the part of the trigger button's spinner flag. The test passes only if it
        // reads false within 10 seconds, even though the refused request produces no list.
        val busy = mutableStateOf(false)
        selectInYear({ model.showActiveCalculation(account, it) }, busy)
        withTimeout(10_000) { while (busy.value) delay(50) }
        model.scope.cancel()
        controller.close()
    }

    @Test
    fun codingOutChoicesAndAmounts() = runBlocking {
        val (hmrc, nino) = grantedClient()
        // A new individual starts with the opt-out indicator false.
        assertFalse(hmrc.getCodingOutStatus(nino, taxYear, "STATEFUL").getOrThrow().optOutIndicator)
        hmrc.optOutOfCodingOut(nino, taxYear).getOrThrow()
        assertTrue(hmrc.getCodingOutStatus(nino, taxYear).getOrThrow().optOutIndicator)
        // Opting out a second time is refused with 422.
        assertEquals(422, status(hmrc.optOutOfCodingOut(nino, taxYear)))
        hmrc.optInToCodingOut(nino, taxYear).getOrThrow()
        assertFalse(hmrc.getCodingOutStatus(nino, taxYear).getOrThrow().optOutIndicator)

        // Only the first in-year adjustment goes in the body.
        val amounts = CodingOutAmendment.fromTriples(listOf(
            Triple(UnderpaymentKind.SA_UNDERPAYMENT, 11L, 100.5), Triple(UnderpaymentKind.DEBT, 12L, 20.0),
            Triple(UnderpaymentKind.IN_YEAR_ADJUSTMENT, 13L, 5.0), Triple(UnderpaymentKind.IN_YEAR_ADJUSTMENT, 14L, 6.0)))
        hmrc.amendCodingOutUnderpayments(nino, taxYear, amounts).getOrThrow()
        val held = hmrc.getCodingOutUnderpayments(nino, taxYear, "STATEFUL").getOrThrow().taxCodeComponents!!.itemList
        // Four amounts are sent but three are held: the underpayment (11), the debt (12) and the
        // first in-year adjustment (13). Id 14 is not among them, and the held entries keep the
        // order they were sent in.
        assertEquals(listOf(11L to 100.5, 12L to 20.0, 13L to 5.0), held.map { it.second.id to it.second.amount })
        // Amounts sent through the client are recorded with the source user.
        assertEquals("user", held.first().second.source)

        hmrc.deleteCodingOutUnderpayments(nino, taxYear).getOrThrow()
        // After the delete, the components field is null rather than an empty list.
        assertNull(hmrc.getCodingOutUnderpayments(nino, taxYear).getOrThrow().taxCodeComponents)
    }

    @Test
    fun taxLiabilityAdjustmentsAreSetAndDeleted() = runBlocking {
        val (hmrc, nino) = grantedClient()
        // The adjustments come from JSON parsed against the TaxLiabilityAdjustments structure, so
        // the keys must match that structure.
        val adjustments = TaxLiabilityAdjustments(DataStructSerializer.parseStruct(
            """{"carryBackLossesDecrease":{"incomeTax":120.5,"class4":10.0}}""", "TaxLiabilityAdjustments"))
        hmrc.updateTaxLiabilityAdjustments(nino, taxYear, adjustments).getOrThrow()
        val held = hmrc.fetchTaxLiabilityAdjustments(nino, taxYear).getOrThrow()!!
        // The server adds submittedOn, so the comparison covers every field except that one.
        assertTrue(held.submittedOn != null && held.matchesExcludingSubmittedOn(adjustments))
        hmrc.deleteTaxLiabilityAdjustments(nino, taxYear).getOrThrow()
        // Once nothing is held, the fetch succeeds with null rather than failing.
        assertNull(hmrc.fetchTaxLiabilityAdjustments(nino, taxYear).getOrThrow())
    }

    @Test
    fun selfAssessmentAccountShowsTheDeclaredCharge() = runBlocking {
        val (hmrc, nino) = grantedClient()
        // Before any declaration, the account holds no documents.
        assertTrue(hmrc.fetchBalanceAndTransactions(nino).getOrThrow()!!.documentList.isEmpty())
        val finalise = hmrc.triggerCalculation(nino, taxYear, "intent-to-finalise").getOrThrow()
        hmrc.submitFinalDeclaration(nino, taxYear, finalise, "final-declaration").getOrThrow()
        // due is read from the finalised calculation, so the checks below hold whatever amount the
        // server works out.
        val due = hmrc.retrieveCalculation(nino, taxYear, finalise).getOrThrow().calculation!!.taxCalculation!!.totalIncomeTaxAndNicsDue

        val account = hmrc.fetchBalanceAndTransactions(nino).getOrThrow()!!
        val charge = account.documentList.single()
        // The charge is filed under the tax year, carries the finalising calculation's id as its
        // document id and has the fixed due date shown.
        assertEquals(listOf(taxYear, finalise, "2027-01-31"), listOf(charge.taxYear, charge.documentId, charge.documentDueDate))
        // With one charge and no payments, both the charge's outstanding amount and the total
        // balance equal the amount due.
        assertEquals(due, charge.outstandingAmount)
        assertEquals(due, account.balanceDetails.totalBalance)
        // The declaration creates a charge but neither a payment nor a penalty.
        assertTrue(hmrc.fetchPayments(nino, "2025-04-06", "2027-04-05").getOrThrow()!!.paymentList.isEmpty())
        assertTrue(hmrc.fetchPenalties(nino).getOrThrow().latePaymentList.isEmpty())
    }
}
