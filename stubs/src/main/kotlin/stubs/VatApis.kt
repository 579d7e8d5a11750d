// Stand-in for HMRC's VAT (MTD) API 1.0 (obligations, submit and view return, liabilities, payments,
// penalties and their financial details) and the VAT customer information that the vendor's bridge
// passes on (not the real services). A test user's VRN has quarterly obligations from its VAT
// registration date to the current quarter; an obligation is fulfilled once its return is submitted.
// The VAT a return shows as due is taken as paid on the day the return is submitted, so liabilities and
// payments come from the submitted returns; a return sent after its due date earns a late submission
// point and, when VAT was due and is paid more than 15 days late, a late payment penalty (LPP1).
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable data class VatObligation(
    val start: String, val end: String, val due: String, val status: String, val periodKey: String, val received: String? = null,
)
@Serializable data class VatObligationList(val obligations: List<VatObligation>)
@Serializable data class VatReturnBody(
    val periodKey: String, val vatDueSales: Double, val vatDueAcquisitions: Double, val totalVatDue: Double,
    val vatReclaimedCurrPeriod: Double, val netVatDue: Double, val totalValueSalesExVAT: Double,
    val totalValuePurchasesExVAT: Double, val totalValueGoodsSuppliedExVAT: Double, val totalAcquisitionsExVAT: Double,
)
@Serializable data class VatSubmitted(
    val processingDate: String, val paymentIndicator: String, val formBundleNumber: String, val chargeRefNumber: String? = null,
)
@Serializable data class VatTaxPeriod(val from: String, val to: String)
@Serializable data class VatLiability(
    val taxPeriod: VatTaxPeriod, val type: String, val originalAmount: Double, val outstandingAmount: Double, val due: String,
)
@Serializable data class VatLiabilityList(val liabilities: List<VatLiability>)
@Serializable data class VatPayment(val amount: Double, val received: String)
@Serializable data class VatPaymentList(val payments: List<VatPayment>)
@Serializable data class VatLateSubmission(
    val taxPeriodStartDate: String, val taxPeriodEndDate: String, val taxPeriodDueDate: String, val returnReceiptDate: String,
)
@Serializable data class VatLspDetail(
    val penaltyNumber: String, val penaltyCategory: String, val penaltyStatus: String, val penaltyCreationDate: String,
    val lateSubmissions: List<VatLateSubmission>,
)
@Serializable data class VatLspSummary(val activePenaltyPoints: Int, val regimeThreshold: Int, val penaltyChargeAmount: Double)
@Serializable data class VatLsp(val summary: VatLspSummary, val details: List<VatLspDetail>)
@Serializable data class VatLppDetail(
    val penaltyCategory: String, val penaltyStatus: String, val penaltyAmountPosted: Double, val penaltyAmountOutstanding: Double,
    val penaltyChargeReference: String, val penaltyChargeCreationDate: String, val penaltyChargeDueDate: String,
    val principalChargeBillingFrom: String, val principalChargeBillingTo: String, val principalChargeDueDate: String,
    val principalChargeLatestClearing: String,
)
@Serializable data class VatLpp(val details: List<VatLppDetail>)
@Serializable data class VatPenaltyTotals(val LSPTotalValue: Double, val LPPPostedTotal: Double)
@Serializable data class VatPenaltyList(
    val totalisations: VatPenaltyTotals, val lateSubmissionPenalty: VatLsp? = null, val latePaymentPenalty: VatLpp? = null,
)
@Serializable data class VatFinancialTotals(val totalOverdue: Double, val totalNotYetDue: Double, val totalBalance: Double, val totalCleared: Double)
@Serializable data class VatLineItem(
    val chargeDescription: String, val periodFromDate: String, val periodToDate: String, val netDueDate: String, val amount: Double,
)
@Serializable data class VatDocument(
    val postingDate: String, val issueDate: String, val documentTotalAmount: Double, val documentClearedAmount: Double,
    val documentOutstandingAmount: Double, val lineItemDetails: List<VatLineItem>,
)
@Serializable data class VatFinancialDetailList(val totalisations: VatFinancialTotals, val documentDetails: List<VatDocument>)
@Serializable data class VatCustomerDetails(val effectiveRegistrationDate: String)
@Serializable data class VatCustomerInformation(val customerDetails: VatCustomerDetails)

/** A submitted return with the day HMRC received it. */
data class StoredVatReturn(val body: VatReturnBody, val received: LocalDate)

/** The VAT returns submitted, by VRN and period key. */
object VatStore {
    val returns = ConcurrentHashMap<String, ConcurrentHashMap<String, StoredVatReturn>>()
}

private val vrnRegex = Regex("^\\d{9}$")
private fun notFound() = HmrcError("NOT_FOUND", "The requested resource could not be found")
private fun money(v: Double) = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()

/** The test user's quarters from the VAT registration date to the quarter holding today; null for an unknown VRN. */
private fun quarters(state: StubState, vrn: String): List<VatObligation>? {
    val registered = state.hmrc.testUsers.values.firstOrNull { it.vrn == vrn }?.vatRegistrationDate ?: return null
    val submitted = VatStore.returns[vrn] ?: emptyMap()
    val today = LocalDate.now()
    return generateSequence(LocalDate.parse(registered).withDayOfMonth(1)) { it.plusMonths(3) }
        .takeWhile { !it.isAfter(today) }
        .map { start ->
            val end = start.plusMonths(3).minusDays(1)
            val key = "%02d".format(end.year % 100) + "A" + ('A' + end.monthValue - 1)
            val received = submitted[key]?.received
            VatObligation(start.toString(), end.toString(), end.plusMonths(1).plusDays(7).toString(),
                if (received != null) "F" else "O", key, received?.toString())
        }.toList()
}

private fun dateOrNull(s: String?) = s?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

fun Route.vatRoutes(state: StubState) {
    get("/organisations/vat/{vrn}/obligations") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val vrn = call.parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return@get call.badRequest("VRN_INVALID", "The provided VRN is invalid")
        val q = call.request.queryParameters
        val status = q["status"]
        if (status != null && status !in setOf("O", "F")) return@get call.badRequest("INVALID_STATUS", "The provided data is failed validation, invalid status")
        val from = dateOrNull(q["from"])
        val to = dateOrNull(q["to"])
        if (status != "O") {
            if (from == null) return@get call.badRequest("INVALID_DATE_FROM", "The provided from date is invalid")
            if (to == null) return@get call.badRequest("INVALID_DATE_TO", "The provided to date is invalid")
        }
        if (from != null && to != null && (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366))
            return@get call.badRequest("INVALID_DATE_RANGE", "Invalid date range, must be 366 days or less")
        val found = quarters(state, vrn).orEmpty().filter { o ->
            (status == null || o.status == status) &&
                (from == null || !LocalDate.parse(o.end).isBefore(from)) && (to == null || !LocalDate.parse(o.start).isAfter(to))
        }
        if (found.isEmpty()) return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        call.respondJson(HttpStatusCode.OK, VatObligationList(found))
    }
    post("/organisations/vat/{vrn}/returns") {
        if (!call.admitted(state, "1.0", "write:vat")) return@post
        val vrn = call.parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return@post call.badRequest("VRN_INVALID", "The provided VRN is invalid")
        val fields = runCatching { json.decodeFromString(JsonObject.serializer(), call.receiveText()) }.getOrNull()
            ?: return@post call.badRequest("INVALID_REQUEST", "Invalid request")
        val numbers = listOf("vatDueSales", "vatDueAcquisitions", "totalVatDue", "vatReclaimedCurrPeriod", "netVatDue",
            "totalValueSalesExVAT", "totalValuePurchasesExVAT", "totalValueGoodsSuppliedExVAT", "totalAcquisitionsExVAT")
        (listOf("periodKey") + numbers + "finalised").firstOrNull { it !in fields }
            ?.let { return@post call.badRequest("MANDATORY_FIELD_MISSING", "a mandatory field is missing: /$it") }
        numbers.firstOrNull { (fields[it] as? JsonPrimitive)?.doubleOrNull == null }
            ?.let { return@post call.badRequest("INVALID_NUMERIC_VALUE", "please provide a numeric field: /$it") }
        if ((fields["finalised"] as? JsonPrimitive)?.booleanOrNull != true)
            return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("NOT_FINALISED", "User has not declared VAT return as final"))
        val body = json.decodeFromString(VatReturnBody.serializer(), fields.toString())
        if (money(body.vatDueSales + body.vatDueAcquisitions) != money(body.totalVatDue))
            return@post call.badRequest("VAT_TOTAL_VALUE", "totalVatDue should be equal to vatDueSales + vatDueAcquisitions")
        if (money(kotlin.math.abs(body.totalVatDue - body.vatReclaimedCurrPeriod)) != money(body.netVatDue))
            return@post call.badRequest("VAT_NET_VALUE", "netVatDue should be the difference between the largest and the smallest values among totalVatDue and vatReclaimedCurrPeriod")
        val obligation = quarters(state, vrn)?.firstOrNull { it.periodKey == body.periodKey }
            ?: return@post call.badRequest("PERIOD_KEY_INVALID", "Invalid period key")
        val stored = VatStore.returns.getOrPut(vrn) { ConcurrentHashMap() }
        if (!LocalDate.parse(obligation.end).isBefore(LocalDate.now()))
            return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("TAX_PERIOD_NOT_ENDED", "The remote endpoint has indicated that the submission is for a tax period that has not ended"))
        if (stored.putIfAbsent(body.periodKey, StoredVatReturn(body, LocalDate.now())) != null)
            return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("DUPLICATE_SUBMISSION", "The VAT return was already submitted for the given period"))
        call.response.header("Receipt-ID", UUID.randomUUID().toString())
        // The payment indicator is always BANK and never DD, whereas HMRC sets DD for a business
        // that pays by direct debit.
        call.respondJson(HttpStatusCode.Created, VatSubmitted(java.time.Instant.now().toString(), "BANK",
            (1..12).joinToString("") { (0..9).random().toString() }, if (body.totalVatDue > body.vatReclaimedCurrPeriod) state.newToken().take(16) else null))
    }
    get("/organisations/vat/{vrn}/returns/{periodKey}") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val vrn = call.parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return@get call.badRequest("VRN_INVALID", "The provided VRN is invalid")
        val stored = VatStore.returns[vrn]?.get(call.parameters["periodKey"]!!)
            ?: return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        call.respondJson(HttpStatusCode.OK, stored.body)
    }
    /** The submitted returns (with their obligations) whose period overlaps from..to; null after a refusal. */
    suspend fun io.ktor.server.application.ApplicationCall.returnsIn(): List<Pair<VatObligation, StoredVatReturn>>? {
        val vrn = parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return null.also { badRequest("VRN_INVALID", "The provided VRN is invalid") }
        val from = dateOrNull(request.queryParameters["from"]) ?: return null.also { badRequest("INVALID_DATE_FROM", "The provided from date is invalid") }
        val to = dateOrNull(request.queryParameters["to"]) ?: return null.also { badRequest("INVALID_DATE_TO", "The provided to date is invalid") }
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366)
            return null.also { badRequest("INVALID_DATE_RANGE", "Invalid date range, must be 366 days or less") }
        val stored = VatStore.returns[vrn] ?: emptyMap()
        return quarters(state, vrn).orEmpty().filter { !LocalDate.parse(it.end).isBefore(from) && !LocalDate.parse(it.start).isAfter(to) }
            .mapNotNull { o -> stored[o.periodKey]?.let { o to it } }
    }
    get("/organisations/vat/{vrn}/liabilities") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val returns = call.returnsIn() ?: return@get
        val found = returns.filter { it.second.body.totalVatDue > it.second.body.vatReclaimedCurrPeriod }.map { (o, r) ->
            VatLiability(VatTaxPeriod(o.start, o.end), "VAT Return Debit Charge", r.body.netVatDue, 0.0, o.due)
        }
        if (found.isEmpty()) return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        call.respondJson(HttpStatusCode.OK, VatLiabilityList(found))
    }
    get("/organisations/vat/{vrn}/payments") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val returns = call.returnsIn() ?: return@get
        val found = returns.filter { it.second.body.totalVatDue > it.second.body.vatReclaimedCurrPeriod }
            .map { (_, r) -> VatPayment(r.body.netVatDue, r.received.toString()) }
        if (found.isEmpty()) return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        call.respondJson(HttpStatusCode.OK, VatPaymentList(found))
    }
    get("/organisations/vat/{vrn}/penalties") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val vrn = call.parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return@get call.badRequest("VRN_INVALID", "The provided VRN is invalid")
        val (lsp, lpp) = vatPenalties(state, vrn)
        call.respondJson(HttpStatusCode.OK, VatPenaltyList(
            VatPenaltyTotals(0.0, money(lpp.sumOf { it.penaltyAmountPosted })),
            lsp.takeIf { it.isNotEmpty() }?.let { VatLsp(VatLspSummary(it.size, 4, 0.0), it) },
            lpp.takeIf { it.isNotEmpty() }?.let { VatLpp(it) },
        ))
    }
    get("/organisations/vat/{vrn}/financial-details/{searchItem}") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val vrn = call.parameters["vrn"]!!
        if (!vrnRegex.matches(vrn)) return@get call.badRequest("VRN_INVALID", "The provided VRN is invalid")
        val penalty = vatPenalties(state, vrn).second.firstOrNull { it.penaltyChargeReference == call.parameters["searchItem"] }
            ?: return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        val amount = penalty.penaltyAmountOutstanding
        val overdue = LocalDate.parse(penalty.penaltyChargeDueDate).isBefore(LocalDate.now())
        call.respondJson(HttpStatusCode.OK, VatFinancialDetailList(
            VatFinancialTotals(if (overdue) amount else 0.0, if (overdue) 0.0 else amount, amount, 0.0),
            listOf(VatDocument(penalty.penaltyChargeCreationDate, penalty.penaltyChargeCreationDate, amount, 0.0, amount,
                listOf(VatLineItem("VAT LPP1", penalty.principalChargeBillingFrom, penalty.principalChargeBillingTo,
                    penalty.penaltyChargeDueDate, amount)))),
        ))
    }
    get("/vat/customer/vrn/{vrn}/information") {
        if (!call.admitted(state, "1.0", "read:vat")) return@get
        val registered = state.hmrc.testUsers.values.firstOrNull { it.vrn == call.parameters["vrn"] }?.vatRegistrationDate
            ?: return@get call.respondJson(HttpStatusCode.NotFound, notFound())
        call.respondJson(HttpStatusCode.OK, VatCustomerInformation(VatCustomerDetails(registered)))
    }
}

/**
 * Penalties for the returns of [vrn] received after their due date: a late submission point each and,
 * where VAT was due, a late payment penalty of 2% of it when paid 16 to 30 days late, 4% after that.
 */
private fun vatPenalties(state: StubState, vrn: String): Pair<List<VatLspDetail>, List<VatLppDetail>> {
    val stored = VatStore.returns[vrn] ?: emptyMap()
    val late = quarters(state, vrn).orEmpty().mapNotNull { o -> stored[o.periodKey]?.let { o to it } }
        .filter { (o, r) -> r.received.isAfter(LocalDate.parse(o.due)) }
    val lsp = late.mapIndexed { i, (o, r) ->
        VatLspDetail("%014d".format(i + 1), "point", "active", r.received.toString(),
            listOf(VatLateSubmission(o.start, o.end, o.due, r.received.toString())))
    }
    val lpp = late.mapNotNull { (o, r) ->
        val daysLate = ChronoUnit.DAYS.between(LocalDate.parse(o.due), r.received)
        // Only the first late payment penalty (LPP1) is produced. HMRC adds a second penalty
        // (LPP2) that accrues daily from day 31 while VAT is still unpaid, and this stub never
        // posts it.
        val rate = if (daysLate > 30) 0.04 else if (daysLate > 15) 0.02 else return@mapNotNull null
        if (r.body.totalVatDue <= r.body.vatReclaimedCurrPeriod) return@mapNotNull null
        val amount = money(r.body.netVatDue * rate)
        VatLppDetail("LPP1", "posted", amount, amount, "LPP" + o.periodKey.filter { it.isLetterOrDigit() } + vrn,
            r.received.toString(), r.received.plusDays(30).toString(), o.start, o.end, o.due, r.received.toString())
    }
    return lsp to lpp
}
