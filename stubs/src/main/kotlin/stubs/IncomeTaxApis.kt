// Stand-in for the Income Tax tab's HMRC APIs (not the real services): Individual Calculations 8.0
// (trigger, list, retrieve, final declaration and confirmation of an amendment), Self Assessment
// Assist 1.0 (a report on a calculation), Individuals Tax Liability Adjustments 1.0 and the
// coding-out endpoints of Self Assessment Accounts 4.0. A calculation is worked out in its plainest
// form from the year's income per source (personal allowance, income tax by band, Class 4 NICs),
// kept under its id with its type; what is declared, adjusted or chosen is kept and returned.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/** One income source of a tax year and its taxable profit. */
data class SourceProfit(val incomeSourceType: String, val incomeSourceId: String, val profit: Double)

@Serializable data class CalculationItem(
    val calculationId: String, val calculationTimestamp: String, val calculationType: String, val requestedBy: String,
    val fromDate: String, val toDate: String, val calculationOutcome: String, val liabilityAmount: Double,
)
@Serializable data class CalculationList(val calculations: List<CalculationItem>)
@Serializable data class AssistLink(val title: String, val url: String)
@Serializable data class AssistMessage(val title: String, val body: String, val action: String, val links: List<AssistLink>, val path: String)
@Serializable data class AssistReport(
    val reportId: String, val messages: List<AssistMessage>, val nino: String, val taxYear: String,
    val calculationId: String, val correlationId: String,
)
@Serializable data class CodingOutStatusBody(val processingDate: String, val nino: String, val taxYear: String, val optOutIndicator: Boolean)
@Serializable data class ProcessingDate(val processingDate: String)
@Serializable data class Declaration(val calculationId: String, val type: String, val receivedDate: String)

/** A calculation as HMRC keeps it: its list entry and its full JSON. */
class StoredCalculation(var item: CalculationItem, var body: JsonObject)

/** What the Income Tax stand-in holds, by (NINO, tax year). */
object IncomeTaxState {
    val calculations = ConcurrentHashMap<Pair<String, String>, MutableList<StoredCalculation>>()
    /** Final declarations and confirmed amendments, oldest first: the final-declaration obligation is met by the first. */
    val declarations = ConcurrentHashMap<Pair<String, String>, MutableList<Declaration>>()
    val adjustments = ConcurrentHashMap<Pair<String, String>, JsonObject>()
    val codingOutOptedOut = ConcurrentHashMap<Pair<String, String>, Boolean>()
    val codingOutAmounts = ConcurrentHashMap<Pair<String, String>, JsonObject>()
    /** The year's profit per source: the other areas' stand-ins add theirs; a year with none has none. */
    val profitSources = mutableListOf<(nino: String, taxYear: String) -> List<SourceProfit>>()
}

/**
 * These allowance, taper and Class 4 limits are fixed for every tax year, as are the income tax
 * bands and rates. HMRC's real figures change by year: for example, the personal allowance was
 * £12,500 before 2021-22.
 */
private const val PERSONAL_ALLOWANCE = 12570.0
private const val ALLOWANCE_TAPER_FROM = 100000.0
private const val CLASS4_LOWER = 12570.0
private const val CLASS4_UPPER = 50270.0
private val incomeTaxBands = listOf(Triple("BRT", 20.0, 37700.0), Triple("HRT", 40.0, 125140.0), Triple("ART", 45.0, Double.MAX_VALUE))

private fun now() = Instant.now().toString()
private fun money(v: Double) = Math.round(v * 100) / 100.0
private fun p(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    null -> kotlinx.serialization.json.JsonNull
    else -> JsonPrimitive(v.toString())
}
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to p(it.second) })
private fun arr(items: List<Any?>) = kotlinx.serialization.json.JsonArray(items.map(::p))

/**
 * The calculation of [type] for the year: total profit, the personal allowance (tapered by £1 for
 * every £2 over £100,000), income tax by band on what is left and Class 4 NICs on the trading profit.
 */
fun plainCalculation(nino: String, taxYear: String, id: String, type: String, sources: List<SourceProfit>): StoredCalculation {
    val start = taxYear.take(4).toInt()
    val from = "$start-04-06"
    val to = "${start + 1}-04-05"
    // Losses count as zero here instead of being set against other income. The result covers only
    // income tax on profit and Class 4 NICs. HMRC's own calculation also takes in Class 2 NICs,
    // savings, dividends, reliefs and Scottish or Welsh rates.
    val total = sources.sumOf { max(it.profit, 0.0) }
    val allowance = max(0.0, PERSONAL_ALLOWANCE - max(0.0, total - ALLOWANCE_TAPER_FROM) / 2)
    val taxable = max(0.0, total - allowance)
    var floor = 0.0
    val bands = incomeTaxBands.mapNotNull { (name, rate, limit) ->
        val income = max(0.0, min(taxable, limit) - floor).also { floor = limit }
        if (income <= 0) null else obj("name" to name, "rate" to rate, "bandLimit" to if (limit == Double.MAX_VALUE) 0 else limit,
            "apportionedBandLimit" to if (limit == Double.MAX_VALUE) 0 else limit, "income" to money(income), "taxAmount" to money(income * rate / 100))
    }
    val incomeTax = money(bands.sumOf { it["taxAmount"]!!.jsonPrimitive.doubleOrNull ?: 0.0 })
    val trading = sources.filter { it.incomeSourceType == "self-employment" }.sumOf { max(it.profit, 0.0) }
    // The 6% main Class 4 rate is used for every year, whereas HMRC charged a higher main rate in
    // years before 2024-25.
    val class4Bands = listOf(Triple("ZRT", 0.0, CLASS4_LOWER), Triple("BRT", 6.0, CLASS4_UPPER), Triple("HRT", 2.0, Double.MAX_VALUE))
        .let { list -> var floor = 0.0; list.map { (name, rate, top) -> Triple(name, rate, max(0.0, min(trading, top) - floor)).also { floor = top } } }
        .filter { it.third > 0 }.map { (name, rate, income) -> obj("name" to name, "rate" to rate, "income" to money(income), "amount" to money(income * rate / 100)) }
    val class4 = money(class4Bands.sumOf { it["amount"]!!.jsonPrimitive.doubleOrNull ?: 0.0 })
    val due = money(incomeTax + class4)
    val timestamp = now()
    // Every calculation here has requestedBy "customer" and the outcome "PROCESSED". HMRC records
    // whether the customer, an agent or HMRC asked for it, and can report an error outcome.
    val item = CalculationItem(id, timestamp, type, "customer", from, to, "PROCESSED", due)
    val body = obj(
        "metadata" to obj("calculationId" to id, "taxYear" to taxYear, "requestedBy" to "customer", "calculationReason" to "customerRequest",
            "calculationTimestamp" to timestamp, "calculationType" to type, "intentToSubmitFinalDeclaration" to (type != "in-year"),
            "periodFrom" to from, "periodTo" to to),
        "inputs" to obj(
            "personalInformation" to obj("identifier" to nino, "taxRegime" to "UK"),
            "incomeSources" to obj("businessIncomeSources" to arr(sources.map {
                // Each source gets the whole tax year as its accounting period and "MTD-SA" as its
                // source, whatever its real dates are.
                obj("incomeSourceId" to it.incomeSourceId, "incomeSourceType" to it.incomeSourceType, "accountingPeriodStartDate" to from,
                    "accountingPeriodEndDate" to to, "source" to "MTD-SA", "latestPeriodEndDate" to to)
            }))),
        "calculation" to obj(
            "allowancesAndDeductions" to obj("personalAllowance" to allowance.toInt()),
            "businessProfitAndLoss" to arr(sources.map {
                obj("incomeSourceId" to it.incomeSourceId, "incomeSourceType" to it.incomeSourceType, "netProfit" to money(max(it.profit, 0.0)),
                    "taxableProfit" to max(it.profit, 0.0).toInt())
            }),
            "taxCalculation" to obj(
                "incomeTax" to obj("totalIncomeReceivedFromAllSources" to money(total), "totalAllowancesAndDeductions" to money(min(allowance, total)),
                    "totalTaxableIncome" to money(taxable),
                    "payPensionsProfit" to obj("incomeReceived" to money(total), "allowancesAllocated" to money(min(allowance, total)),
                        "taxableIncome" to money(taxable), "incomeTaxAmount" to incomeTax, "taxBands" to arr(bands)),
                    "incomeTaxCharged" to incomeTax, "incomeTaxDueAfterReliefs" to incomeTax, "totalIncomeTaxDue" to incomeTax),
                "nics" to (if (class4Bands.isEmpty()) null else obj("class4Nics" to obj("totalIncomeLiableToClass4Charge" to trading.toInt(),
                    "totalIncomeChargeableToClass4" to trading.toInt(), "totalAmount" to class4, "nic4Bands" to arr(class4Bands)), "totalNic" to class4)),
                "totalIncomeTaxAndNicsDue" to due, "totalIncomeTaxNicsCharged" to due)),
        "messages" to (if (sources.isEmpty()) obj("info" to arr(listOf(obj("id" to "C22201", "text" to "No income has been submitted for this tax year")))) else null),
    )
    return StoredCalculation(item, body)
}

private suspend fun ApplicationCall.noContent() = respondText("", status = HttpStatusCode.NoContent)
private suspend fun ApplicationCall.ruleError(code: String, message: String) = respondJson(HttpStatusCode.UnprocessableEntity, HmrcError(code, message))

/** The path's NINO and tax year, answering HMRC's format errors itself when either is wrong. */
private suspend fun ApplicationCall.ninoYear(): Pair<String, String>? {
    val nino = parameters["nino"]!!.uppercase()
    val taxYear = parameters["taxYear"]!!
    if (!Regex("^[A-Z]{2}[0-9]{6}[A-D]$").matches(nino)) return null.also { badRequest("FORMAT_NINO", "The provided NINO is invalid") }
    if (!validTaxYear(taxYear)) return null.also { badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid") }
    return nino to taxYear
}

private suspend fun ApplicationCall.jsonBody(): JsonObject? =
    runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()

fun Route.incomeTaxRoutes(state: StubState) {
    val s = IncomeTaxState
    TestDataForgetters.add { nino ->
        listOf(s.calculations, s.declarations, s.adjustments, s.codingOutOptedOut, s.codingOutAmounts).forEach { it.keys.removeIf { k -> nino == null || k.first == nino } }
    }
    val calcTypes = setOf("in-year", "intent-to-finalise", "intent-to-amend")

    post("/individuals/calculations/{nino}/self-assessment/{taxYear}/trigger/{calculationType}") {
        if (!call.admitted(state, "8.0", "write:self-assessment")) return@post
        val key = call.ninoYear() ?: return@post
        val type = call.parameters["calculationType"]!!
        if (type !in calcTypes) return@post call.badRequest("FORMAT_CALCULATION_TYPE", "The provided calculation type is invalid")
        val declared = !s.declarations[key].isNullOrEmpty()
        if (type == "intent-to-finalise" && declared) return@post call.badRequest("RULE_FINAL_DECLARATION_RECEIVED", "A final declaration has already been received")
        if (type == "intent-to-amend" && !declared) return@post call.badRequest("RULE_DECLARATION_NOT_RECEIVED", "An amendment needs a final declaration")
        val sources = state.hmrc.businesses[key.first].orEmpty().map { SourceProfit(it.business.typeOfBusiness.orEmpty(), it.businessId, 0.0) }
            .let { listed -> (listed + s.profitSources.flatMap { it(key.first, key.second) }).groupBy { it.incomeSourceId }
                .map { (_, v) -> v.last().copy(profit = v.sumOf { it.profit }) } }
        val id = UUID.randomUUID().toString()
        // The calculation is worked out and stored before the 202 answer, so it can be listed and
        // retrieved at once. HMRC works a calculation out only after accepting the trigger, so a
        // retrieve made straight after may find nothing yet.
        s.calculations.computeIfAbsent(key) { mutableListOf() }.let { synchronized(it) { it.add(plainCalculation(key.first, key.second, id, type, sources)) } }
        call.respondJson(HttpStatusCode.Accepted, CalculationIdBody(id))
    }
    get("/individuals/calculations/{nino}/self-assessment/{taxYear}") {
        if (!call.admitted(state, "8.0", "read:self-assessment")) return@get
        val key = call.ninoYear() ?: return@get
        val list = s.calculations[key]?.let { synchronized(it) { it.map { c -> c.item } } }
        if (list.isNullOrEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, CalculationList(list.sortedByDescending { it.calculationTimestamp }))
    }
    get("/individuals/calculations/{nino}/self-assessment/{taxYear}/{calculationId}") {
        if (!call.admitted(state, "8.0", "read:self-assessment")) return@get
        val key = call.ninoYear() ?: return@get
        val calc = s.calculations[key]?.firstOrNull { it.item.calculationId == call.parameters["calculationId"] } ?: return@get call.notFound()
        call.respondText(calc.body.toString(), io.ktor.http.ContentType.Application.Json)
    }
    post("/individuals/calculations/{nino}/self-assessment/{taxYear}/{calculationId}/{calculationType}") {
        if (!call.admitted(state, "8.0", "write:self-assessment")) return@post
        val key = call.ninoYear() ?: return@post
        val confirm = call.parameters["calculationType"]!!
        val needs = mapOf("final-declaration" to "intent-to-finalise", "confirm-amendment" to "intent-to-amend")[confirm]
            ?: return@post call.badRequest("FORMAT_CALCULATION_TYPE", "The provided calculation type is invalid")
        val calc = s.calculations[key]?.firstOrNull { it.item.calculationId == call.parameters["calculationId"] } ?: return@post call.notFound()
        if (calc.item.calculationType != needs) return@post call.ruleError("RULE_CALCULATION_TYPE_NOT_ALLOWED", "A $confirm needs an $needs calculation")
        if (confirm == "final-declaration" && !s.declarations[key].isNullOrEmpty())
            return@post call.ruleError("RULE_FINAL_DECLARATION_RECEIVED", "A final declaration has already been received")
        val at = now()
        s.declarations.computeIfAbsent(key) { mutableListOf() }.add(Declaration(calc.item.calculationId, confirm, at.take(10)))
        calc.item = calc.item.copy(calculationType = confirm)
        val stamp = if (confirm == "final-declaration") "finalisationTimestamp" else "confirmationTimestamp"
        calc.body = JsonObject(calc.body + ("metadata" to JsonObject(calc.body["metadata"]!!.jsonObject + mapOf("calculationType" to p(confirm), stamp to p(at)))))
        call.noContent()
    }

    post("/individuals/self-assessment/assist/reports/{nino}/{taxYear}/{calculationId}") {
        if (!call.admitted(state, "1.0", "write:self-assessment")) return@post
        val key = call.ninoYear() ?: return@post
        val id = call.parameters["calculationId"]!!
        val calc = s.calculations[key]?.firstOrNull { it.item.calculationId == id } ?: return@post call.notFound()
        call.respondJson(HttpStatusCode.OK, assistReport(key.first, key.second, calc))
    }

    route("/individuals/tax-liability/adjustments/{nino}/{taxYear}") {
        get {
            if (!call.admitted(state, "1.0", "read:self-assessment")) return@get
            val key = call.ninoYear() ?: return@get
            call.respondText((s.adjustments[key] ?: return@get call.notFound()).toString(), io.ktor.http.ContentType.Application.Json)
        }
        put {
            if (!call.admitted(state, "1.0", "write:self-assessment")) return@put
            val key = call.ninoYear() ?: return@put
            val decrease = call.jsonBody()?.get("carryBackLossesDecrease") as? JsonObject
            val amounts = decrease?.filterKeys { it in setOf("incomeTax", "class4", "capitalGainsTax") }?.mapValues { it.value.jsonPrimitive.doubleOrNull }
            if (amounts.isNullOrEmpty() || amounts.size != decrease.size)
                return@put call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
            if (amounts.values.any { it == null || it < 0 || it > 99999999999.99 })
                return@put call.badRequest("FORMAT_VALUE", "The value must be between 0 and 99999999999.99")
            s.adjustments[key] = obj("submittedOn" to now(), "carryBackLossesDecrease" to decrease)
            call.noContent()
        }
        delete {
            if (!call.admitted(state, "1.0", "write:self-assessment")) return@delete
            val key = call.ninoYear() ?: return@delete
            if (s.adjustments.remove(key) == null) return@delete call.notFound()
            call.noContent()
        }
    }

    route("/accounts/self-assessment/{nino}/{taxYear}/collection/tax-code") {
        get("coding-out/status") {
            if (!call.admitted(state, "4.0", "read:self-assessment")) return@get
            val key = call.ninoYear() ?: return@get
            call.respondJson(HttpStatusCode.OK, CodingOutStatusBody(now(), key.first, key.second, s.codingOutOptedOut[key] == true))
        }
        post("coding-out/opt-out") {
            if (!call.admitted(state, "4.0", "write:self-assessment")) return@post
            val key = call.ninoYear() ?: return@post
            if (s.codingOutOptedOut[key] == true) return@post call.ruleError("RULE_ALREADY_OPTED_OUT", "The customer has already opted out of coding out")
            s.codingOutOptedOut[key] = true
            call.respondJson(HttpStatusCode.OK, ProcessingDate(now()))
        }
        post("coding-out/opt-in") {
            if (!call.admitted(state, "4.0", "write:self-assessment")) return@post
            val key = call.ninoYear() ?: return@post
            if (s.codingOutOptedOut[key] != true) return@post call.ruleError("RULE_ALREADY_OPTED_IN", "The customer is already opted in to coding out")
            s.codingOutOptedOut[key] = false
            call.noContent()
        }
        get {
            if (!call.admitted(state, "4.0", "read:self-assessment")) return@get
            val key = call.ninoYear() ?: return@get
            val held = s.codingOutAmounts[key] ?: return@get call.notFound()
            call.respondText(obj("taxCodeComponents" to held).toString(), io.ktor.http.ContentType.Application.Json)
        }
        put {
            if (!call.admitted(state, "4.0", "write:self-assessment")) return@put
            val key = call.ninoYear() ?: return@put
            val components = call.jsonBody()?.get("taxCodeComponents") as? JsonObject
            val kinds = setOf("selfAssessmentUnderpayment", "payeUnderpayment", "debt", "inYearAdjustment")
            if (components.isNullOrEmpty() || !kinds.containsAll(components.keys))
                return@put call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
            val submittedOn = now()
            fun item(e: JsonElement): JsonObject? = (e as? JsonObject)?.takeIf { it["id"]?.jsonPrimitive?.longOrNull != null &&
                (it["amount"]?.jsonPrimitive?.doubleOrNull ?: -1.0) in 0.0..99999999999.99 }
                ?.let { JsonObject(it + mapOf("relatedTaxYear" to p(key.second), "submittedOn" to p(submittedOn), "source" to p("user"))) }
            val kept = components.mapValues { (name, v) ->
                if (name == "inYearAdjustment") item(v) else (v as? kotlinx.serialization.json.JsonArray)?.map { item(it) ?: return@put call.badRequest("FORMAT_VALUE", "An id or amount is invalid") }?.let(::arr)
            }
            if (kept.values.any { it == null }) return@put call.badRequest("FORMAT_VALUE", "An id or amount is invalid")
            s.codingOutAmounts[key] = JsonObject(kept.mapValues { it.value!! })
            call.noContent()
        }
        delete {
            if (!call.admitted(state, "4.0", "write:self-assessment")) return@delete
            val key = call.ninoYear() ?: return@delete
            if (s.codingOutAmounts.remove(key) == null) return@delete call.notFound()
            call.noContent()
        }
    }
}

/** Assist's report: what the calculation shows that the customer should look at. */
private fun assistReport(nino: String, taxYear: String, calc: StoredCalculation): AssistReport {
    val c = calc.body["calculation"]!!.jsonObject
    val incomeTax = c["taxCalculation"]!!.jsonObject["incomeTax"]!!.jsonObject
    val total = incomeTax["totalIncomeReceivedFromAllSources"]!!.jsonPrimitive.doubleOrNull ?: 0.0
    val guidance = AssistLink("Self Assessment guidance", "https://www.gov.uk/self-assessment-tax-returns")
    val messages = buildList {
        if (total == 0.0) add(AssistMessage("No income recorded", "The calculation for $taxYear holds no income.",
            "Check that every source of income has been submitted for the year.", listOf(guidance), "/calculation/taxCalculation/incomeTax"))
        if (total > ALLOWANCE_TAPER_FROM) add(AssistMessage("Personal allowance reduced", "Income over £100,000 reduces the personal allowance.",
            "Check the income figures and any pension contributions or gift aid payments.", listOf(guidance), "/calculation/allowancesAndDeductions"))
        add(AssistMessage("Amount due", "The ${calc.item.calculationType} calculation shows £%.2f of income tax and NICs due.".format(calc.item.liabilityAmount),
            "Review the calculation before the final declaration.", listOf(guidance), "/calculation/taxCalculation/totalIncomeTaxAndNicsDue"))
    }
    return AssistReport(UUID.randomUUID().toString(), messages, nino, taxYear, calc.item.calculationId, UUID.randomUUID().toString())
}
