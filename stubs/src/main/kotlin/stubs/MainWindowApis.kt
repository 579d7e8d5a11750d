// Stand-in for Google Sheets' export download (not the real service): a sheet's "export as xlsx"
// address answers with the workbook file <docId>.xlsx of this machine's folder STUB_SHEETS_DIR
// (default <java.io.tmpdir>/stub-sheets), named like Google names it; 404 when there is none.
// Also the Home tab's Self Assessment account (not the real services): Self Assessment Accounts 4.0
// balance and transactions and payments, and the ITSA penalties. A charge is the liability of each tax
// year's declared calculation (the latest declaration), due 31 January after the year; nothing can be paid
// here, so there are no payments and the balance is the sum of the charges. Penalties: a late submission
// point for each quarter first sent after its due date, and a late payment penalty for a charge unpaid
// more than 30 days after its due date (3% at day 15 and 3% more at day 30).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.Serializable

val sheetsDir: File get() = File(System.getenv("STUB_SHEETS_DIR") ?: File(System.getProperty("java.io.tmpdir"), "stub-sheets").path)

fun Routing.googleSheetRoutes() {
    get("/spreadsheets/d/{docId}/export") {
        val docId = call.parameters["docId"] ?: ""
        val file = File(sheetsDir, "$docId.xlsx")
        if (call.request.queryParameters["format"] != "xlsx" || !docId.matches(Regex("[A-Za-z0-9_-]+")) || !file.isFile) {
            return@get call.respondText("Not found", ContentType.Text.Html, HttpStatusCode.NotFound)
        }
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"${file.name}\"; filename*=UTF-8''${file.name}")
        call.respondBytes(file.readBytes(), ContentType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    }
}

@Serializable data class SaBalanceDetails(
    val payableAmount: Double, val payableDueDate: String? = null, val pendingChargeDueAmount: Double, val pendingChargeDueDate: String? = null,
    val overdueAmount: Double, val earliestPaymentDateOverdue: String? = null, val totalBalance: Double,
)
@Serializable data class SaDocument(
    val taxYear: String, val documentId: String, val documentDate: String, val documentDescription: String,
    val documentDueDate: String, val originalAmount: Double, val outstandingAmount: Double,
)
@Serializable data class SaBalanceAndTransactions(val balanceDetails: SaBalanceDetails, val documentDetails: List<SaDocument>)
@Serializable data class SaPayments(val payments: List<kotlinx.serialization.json.JsonObject>)
@Serializable data class ItsaLateSubmission(val taxPeriodStartDate: String, val taxPeriodEndDate: String, val taxPeriodDueDate: String, val returnReceiptDate: String)
@Serializable data class ItsaLspDetail(
    val penaltyNumber: String, val penaltyCategory: String, val penaltyStatus: String, val penaltyCreationDate: String,
    val penaltyExpiryDate: String, val lateSubmissions: List<ItsaLateSubmission>,
)
@Serializable data class ItsaLspSummary(val activePenaltyPoints: Int, val inactivePenaltyPoints: Int, val regimeThreshold: Int, val penaltyChargeAmount: Double)
@Serializable data class ItsaLsp(val summary: ItsaLspSummary, val details: List<ItsaLspDetail>)
@Serializable data class ItsaLppDetail(
    val penaltyCategory: String, val penaltyStatus: String, val penaltyAmountPosted: Double, val penaltyAmountPaid: Double,
    val penaltyAmountOutstanding: Double, val penaltyChargeDueDate: String, val principalChargeBillingFrom: String,
    val principalChargeBillingTo: String, val principalChargeDueDate: String,
)
@Serializable data class ItsaLpp(val details: List<ItsaLppDetail>)
@Serializable data class ItsaPenaltyTotals(val lateSubmissionPenaltyTotalValue: Double, val penalisedPrincipalTotal: Double, val latePaymentPenaltyPostedTotal: Double)
@Serializable data class ItsaPenaltyList(val totalisations: ItsaPenaltyTotals, val lateSubmissionPenalty: ItsaLsp, val latePaymentPenalty: ItsaLpp)

private fun cents(v: Double) = Math.round(v * 100) / 100.0

/** The charges of [nino]: each declared tax year's liability, due 31 January after the year, all outstanding. */
private fun saCharges(nino: String): List<SaDocument> = IncomeTaxState.declarations.entries.filter { it.key.first == nino && it.value.isNotEmpty() }
    .mapNotNull { (key, declared) ->
        val declaration = synchronized(declared) { declared.last() }
        val calc = IncomeTaxState.calculations[key]?.let { synchronized(it) { it.firstOrNull { c -> c.item.calculationId == declaration.calculationId } } } ?: return@mapNotNull null
        val amount = cents(calc.item.liabilityAmount)
        SaDocument(key.second, calc.item.calculationId, declaration.receivedDate, "TRM New Charge", "${key.second.take(4).toInt() + 2}-01-31", amount, amount)
    }.sortedBy { it.documentDueDate }

fun Route.selfAssessmentAccountRoutes(state: StubState) {
    suspend fun io.ktor.server.application.ApplicationCall.nino(): String? {
        val nino = parameters["nino"]!!.uppercase()
        if (ninoRegex.matches(nino)) return nino
        badRequest("FORMAT_NINO", "The provided NINO is invalid")
        return null
    }

    get("/accounts/self-assessment/{nino}/balance-and-transactions") {
        if (!call.admitted(state, "4.0", "read:self-assessment")) return@get
        val charges = saCharges(call.nino() ?: return@get)
        val today = LocalDate.now()
        val overdue = charges.filter { LocalDate.parse(it.documentDueDate) < today }
        val payable = charges.filter { LocalDate.parse(it.documentDueDate) in today..today.plusDays(30) }
        val pending = charges - overdue.toSet() - payable.toSet()
        call.respondJson(HttpStatusCode.OK, SaBalanceAndTransactions(SaBalanceDetails(
            cents(payable.sumOf { it.outstandingAmount }), payable.firstOrNull()?.documentDueDate,
            cents(pending.sumOf { it.outstandingAmount }), pending.firstOrNull()?.documentDueDate,
            cents(overdue.sumOf { it.outstandingAmount }), overdue.firstOrNull()?.documentDueDate,
            cents(charges.sumOf { it.outstandingAmount })), charges))
    }
    get("/accounts/self-assessment/{nino}/payments-and-allocations") {
        if (!call.admitted(state, "4.0", "read:self-assessment")) return@get
        call.nino() ?: return@get
        val q = call.request.queryParameters
        if (listOf(q["fromDate"], q["toDate"]).any { runCatching { LocalDate.parse(it) }.isFailure })
            return@get call.badRequest("FORMAT_DATE", "The fromDate and toDate must be dates (YYYY-MM-DD)")
        call.respondJson(HttpStatusCode.OK, SaPayments(emptyList()))
    }
    // The path of HMRC's ITSA penalties is taken in the form of its other ITSA APIs (as the client sends it).
    get("/individuals/penalties/itsa/{nino}") {
        if (!call.admitted(state, "1.0", "read:self-assessment")) return@get
        val nino = call.nino() ?: return@get
        val today = LocalDate.now()
        val late = BusinessStore.quartersReceived.filter { it.key.first == nino }.values
            .filter { LocalDate.parse(it.receivedDate!!) > LocalDate.parse(it.dueDate) }.sortedBy { it.receivedDate }
        val points = late.mapIndexed { i, o ->
            ItsaLspDetail("%014d".format(i + 1), "point", "active", o.receivedDate!!, LocalDate.parse(o.receivedDate).plusMonths(24).toString(),
                listOf(ItsaLateSubmission(o.periodStartDate, o.periodEndDate, o.dueDate, o.receivedDate)))
        }
        val overdue = saCharges(nino).filter { LocalDate.parse(it.documentDueDate).plusDays(30) < today && it.outstandingAmount > 0 }
        val lpp = overdue.map {
            val due = LocalDate.parse(it.documentDueDate)
            val amount = cents(it.outstandingAmount * 0.06)
            ItsaLppDetail("LPP1", "posted", amount, 0.0, amount, due.plusDays(60).toString(), "${it.taxYear.take(4)}-04-06",
                "${it.taxYear.take(4).toInt() + 1}-04-05", it.documentDueDate)
        }
        call.respondJson(HttpStatusCode.OK, ItsaPenaltyList(
            ItsaPenaltyTotals(0.0, cents(overdue.sumOf { it.outstandingAmount }), cents(lpp.sumOf { it.penaltyAmountPosted })),
            ItsaLsp(ItsaLspSummary(points.size, 0, 4, 0.0), points), ItsaLpp(lpp)))
    }
}
