// Stand-in for HMRC's individual-data APIs that the end-of-year return sends (not the real services):
// Individuals Expenses, Dividends Income, Savings Income (other savings, UK accounts), Foreign Income,
// Pensions Income, Insurance Policies Income, Other Income, Reliefs, Charges, Disclosures (and the
// Marriage Allowance claim), Capital Gains Income, Other Deductions, partnership income, CIS Deductions, State Benefits
// and Employments Income. Each section's body is kept per NINO and tax year (and savings account, CIS
// submission, benefit or employment id), returned, amended and deleted, and its income counts in the tax calculation;
// amounts below HMRC's minimum and missing required fields are refused with HMRC's error codes.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One section: its path under /mtd, Accept version, required fields (a "*" step goes into each list item), and the
 * field HMRC's read holds the body in, where it does not answer with the body itself.
 */
private class Section(val path: String, val version: String, val required: List<String> = emptyList(), val readIn: String? = null)

private val sections = listOf(
    Section("/individuals/expenses/employments/{nino}/{taxYear}", "3.0"),
    Section("/individuals/expenses/other/{nino}/{taxYear}", "3.0", listOf("paymentsToTradeUnionsForDeathBenefits/expenseAmount", "patentRoyaltiesPayments/expenseAmount")),
    Section("/individuals/dividends-income/uk/{nino}/{taxYear}", "2.0"),
    Section("/individuals/dividends-income/{nino}/{taxYear}", "2.0", listOf("foreignDividend/*/countryCode", "foreignDividend/*/taxableAmount")),
    Section("/individuals/savings-income/other/{nino}/{taxYear}", "2.0", listOf("foreignInterest/*/countryCode", "foreignInterest/*/taxableAmount")),
    Section("/individuals/foreign-income/{nino}/{taxYear}", "2.0", listOf("unremittableForeignIncome/*/countryCode", "unremittableForeignIncome/*/amountInForeignCurrency")),
    Section("/individuals/pensions-income/{nino}/{taxYear}", "2.0", listOf("foreignPensions/*/countryCode", "foreignPensions/*/taxableAmount")),
    Section("/individuals/insurance-policies-income/{nino}/{taxYear}", "2.0", listOf("lifeInsurance/*/gainAmount", "capitalRedemption/*/gainAmount")),
    Section("/individuals/other-income/{nino}/{taxYear}", "2.0", listOf("postCessationReceipts/*/amount", "postCessationReceipts/*/taxYearIncomeToBeTaxed")),
    Section("/individuals/deductions/other/{nino}/{taxYear}", "2.0",
        listOf("seafarers/*/amountDeducted", "seafarers/*/nameOfShip", "seafarers/*/fromDate", "seafarers/*/toDate")),
    Section("/individuals/charges/pensions/{nino}/{taxYear}", "3.0"),
    Section("/individuals/charges/high-income-child-benefit/{nino}/{taxYear}", "3.0", listOf("amountOfChildBenefitReceived", "numberOfChildren")),
    Section("/individuals/charges/winter-fuel-payment/{nino}/{taxYear}", "3.0", listOf("winterFuelPayment")),
    Section("/individuals/reliefs/pensions/{nino}/{taxYear}", "2.0", listOf("pensionReliefs")),
    Section("/individuals/reliefs/charitable-giving/{nino}/{taxYear}", "2.0"),
    Section("/individuals/reliefs/investment/{nino}/{taxYear}", "2.0", listOf("vctSubscription/*/uniqueInvestmentRef", "vctSubscription/*/amountInvested")),
    Section("/individuals/reliefs/other/{nino}/{taxYear}", "2.0", listOf("maintenancePayments/*/amount", "qualifyingDistributionRedemptionOfSharesAndSecurities/*/amount")),
    Section("/individuals/reliefs/foreign/{nino}/{taxYear}", "2.0", listOf("foreignTaxCreditRelief/amount")),
    Section("/individuals/disclosures/{nino}/{taxYear}", "2.0", listOf("taxAvoidance/*/srn", "taxAvoidance/*/taxYear")),
    Section("/individuals/disposals-income/other-gains/{nino}/{taxYear}", "2.0", listOf("disposals/*/assetType", "disposals/*/disposalProceeds")),
    Section("/individuals/disposals-income/residential-property/{nino}/{taxYear}", "2.0",
        listOf("disposals/*/disposalDate", "disposals/*/completionDate", "disposals/*/disposalProceeds", "disposals/*/acquisitionAmount"),
        readIn = "customerAddedDisposals"),
    Section("/individuals/disposals-income/residential-property/{nino}/{taxYear}/ppd", "2.0"),
    Section("/individuals/partnership-income/{nino}/{taxYear}", "1.0"),
    Section("/individuals/employments-income/non-paye/{nino}/{taxYear}", "2.0", listOf("nonPayeIncome/tips")),
    Section("/individuals/employments-income/other/{nino}/{taxYear}", "2.0", listOf("lumpSums/*/employerName", "shareOption/*/employerName")),
)

/** What the sections hold: path with NINO and tax year filled in -> body as amended (with submittedOn). */
object FinalReturnStore {
    val bodies = ConcurrentHashMap<String, JsonObject>()
    /** NINO -> UK savings accounts (id -> name); (NINO, tax year, id) -> annual summary */
    val savingsAccounts = ConcurrentHashMap<String, MutableMap<String, String>>()
    val savingsSummaries = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    val marriageAllowance = ConcurrentHashMap<String, JsonObject>()

    /** The sections held for [nino] and [taxYear], by path (for the tax calculation). */
    fun sectionsFor(nino: String, taxYear: String) = bodies.filterKeys { "/$nino/$taxYear" in it }
}

@Serializable private data class ErrorWithPaths(val code: String, val message: String, val paths: List<String>)
@Serializable private data class AccountRef(val savingsAccountId: String, val accountName: String? = null)
@Serializable private data class AccountList(val savingsAccounts: List<AccountRef>)

private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

/** Paths of the numbers below HMRC's minimum of 0 (all amounts here are 0 to 99999999999.99). */
private fun negatives(e: JsonElement, at: String = ""): List<String> = when (e) {
    is JsonObject -> e.flatMap { (k, v) -> negatives(v, "$at/$k") }
    is JsonArray -> e.flatMapIndexed { i, v -> negatives(v, "$at/$i") }
    is JsonPrimitive -> if (!e.isString && (e.doubleOrNull ?: 0.0) < 0) listOf(at) else emptyList()
}

/** Paths of the required fields missing from [e] (only where their parent is present). */
private fun missing(e: JsonElement?, steps: List<String>, at: String = ""): List<String> {
    if (e == null || steps.isEmpty()) return emptyList()
    val step = steps.first()
    return when {
        step == "*" -> (e as? JsonArray)?.flatMapIndexed { i, item -> missing(item, steps.drop(1), "$at/$i") } ?: emptyList()
        e !is JsonObject -> emptyList()
        steps.size == 1 -> if (step in e) emptyList() else listOf("$at/$step")
        else -> missing(e[step], steps.drop(1), "$at/$step")
    }
}

private suspend fun RoutingCall.checkedPath(state: StubState, version: String, scope: String, path: String): String? {
    if (!admitted(state, version, scope)) return null
    val nino = parameters["nino"]!!.uppercase()
    val taxYear = parameters["taxYear"]
    if (!ninoRegex.matches(nino)) return null.also { badRequest("FORMAT_NINO", "The provided NINO is invalid") }
    if (taxYear != null && !validTaxYear(taxYear)) return null.also { badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid") }
    return path.replace("{nino}", nino).replace("{taxYear}", taxYear ?: "")
}

/** The body, or null after answering HMRC's refusal: empty, below minimum, or required field missing. */
private suspend fun RoutingCall.validBody(required: List<String> = emptyList()): JsonObject? {
    // Only a non-empty JSON object, numbers below 0 and the listed required fields are checked
    // here. HMRC's APIs also refuse badly formatted dates, country codes and text fields with
    // their own FORMAT_ and RULE_ codes, and this stub never sends those codes.
    val body = runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()
    if (body == null || body.isEmpty())
        return null.also { badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted") }
    // Only values below 0 are refused here, although the message states the whole range. HMRC also
    // answers FORMAT_VALUE for amounts above 99999999999.99.
    negatives(body).takeIf { it.isNotEmpty() }?.let { paths ->
        return null.also { respondJson(HttpStatusCode.BadRequest, ErrorWithPaths("FORMAT_VALUE", "The value must be between 0 and 99999999999.99", paths)) }
    }
    required.flatMap { missing(body, it.split('/')) }.takeIf { it.isNotEmpty() }?.let { paths ->
        return null.also {
            respondJson(HttpStatusCode.BadRequest, ErrorWithPaths("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted", paths))
        }
    }
    return body
}

private suspend fun RoutingCall.notFound() =
    respondJson(HttpStatusCode.NotFound, HmrcError("MATCHING_RESOURCE_NOT_FOUND", "Matching resource not found"))

/** The income figures of each section (by path under /individuals/) that the calculation taxes, in its plainest form. */
private val taxedIncome = listOf(
    "dividends-income/uk/" to setOf("ukDividends", "otherUkDividends"),
    "dividends-income/" to setOf("taxableAmount"),
    "savings-income/other/" to setOf("grossAmount", "taxableAmount"),
    "pensions-income/" to setOf("taxableAmount"),
    "other-income/" to setOf("amount", "taxableAmount"),
    "insurance-policies-income/" to setOf("gainAmount"),
    "employments-income/non-paye/" to setOf("tips"),
)

private fun sumOf(e: JsonElement?, names: Set<String>): Double = when (e) {
    is JsonObject -> e.entries.sumOf { (k, v) -> if (k in names && v is JsonPrimitive) v.doubleOrNull ?: 0.0 else sumOf(v, names) }
    is JsonArray -> e.sumOf { sumOf(it, names) }
    else -> 0.0
}

/** The year's income from the sections held, one source each, for the Income Tax calculation. */
private fun finalReturnIncome(nino: String, taxYear: String): List<SourceProfit> = buildList {
    FinalReturnStore.sectionsFor(nino, taxYear).forEach { (path, body) ->
        taxedIncome.firstOrNull { path.startsWith("/individuals/${it.first}") }?.let { (kind, names) ->
            add(SourceProfit(kind.trimEnd('/').replace('/', '-'), path, sumOf(body, names)))
        }
    }
    FinalReturnStore.savingsSummaries.filterKeys { it.first == nino && it.second == taxYear }.forEach { (key, body) ->
        add(SourceProfit("savings-income-uk", key.third, sumOf(body, setOf("taxedUkInterest", "untaxedUkInterest"))))
    }
    FinalReturnItems.financialDetails.filterKeys { it.first == nino && it.second == taxYear }.forEach { (key, body) ->
        add(SourceProfit("employment", key.third, sumOf(body, setOf("taxablePayToDate"))))
    }
    FinalReturnItems.benefits[nino to taxYear]?.forEach { (id, body) -> add(SourceProfit("state-benefit", id, sumOf(body, setOf("amount")))) }
}

fun Route.finalReturnRoutes(state: StubState) {
    IncomeTaxState.profitSources += ::finalReturnIncome
    TestDataForgetters.add { nino ->
        FinalReturnStore.bodies.keys.removeIf { nino == null || "/$nino/" in "$it/" }
        listOf(FinalReturnStore.savingsAccounts, FinalReturnStore.marriageAllowance, FinalReturnItems.cis).forEach { it.keys.removeIf { k -> nino == null || k == nino } }
        listOf(FinalReturnStore.savingsSummaries, FinalReturnItems.financialDetails).forEach { it.keys.removeIf { k -> nino == null || k.first == nino } }
        listOf(FinalReturnItems.employments, FinalReturnItems.benefits).forEach { it.keys.removeIf { k -> nino == null || k.first == nino } }
    }
    for (s in sections) {
        get(s.path) {
            val key = call.checkedPath(state, s.version, "read:self-assessment", s.path) ?: return@get
            FinalReturnStore.bodies[key]?.let { call.respondJson(HttpStatusCode.OK, s.readIn?.let { name -> JsonObject(mapOf(name to it)) } ?: it) }
                ?: call.notFound()
        }
        put(s.path) {
            val key = call.checkedPath(state, s.version, "write:self-assessment", s.path) ?: return@put
            val body = call.validBody(s.required) ?: return@put
            FinalReturnStore.bodies[key] = JsonObject(body + ("submittedOn" to JsonPrimitive(now())))
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        delete(s.path) {
            val key = call.checkedPath(state, s.version, "write:self-assessment", s.path) ?: return@delete
            if (FinalReturnStore.bodies.remove(key) == null) return@delete call.notFound()
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }
    post("/individuals/disclosures/marriage-allowance/{nino}") {
        val key = call.checkedPath(state, "2.0", "write:self-assessment", "{nino}") ?: return@post
        val body = call.validBody(listOf("spouseOrCivilPartnerNino", "spouseOrCivilPartnerSurname")) ?: return@post
        // As HMRC: a claim while one is active is refused, and the first kept.
        if (FinalReturnStore.marriageAllowance.putIfAbsent(key, body) != null)
            return@post call.badRequest("RULE_ACTIVE_MARRIAGE_ALLOWANCE_CLAIM", "A Marriage Allowance claim is already active")
        call.respondText("", status = HttpStatusCode.Created)
    }
    get("/individuals/savings-income/uk-accounts/{nino}") {
        val nino = call.checkedPath(state, "2.0", "read:self-assessment", "{nino}") ?: return@get
        val accounts = FinalReturnStore.savingsAccounts[nino]?.map { (id, name) -> AccountRef(id, name) }
        if (accounts.isNullOrEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, AccountList(accounts))
    }
    post("/individuals/savings-income/uk-accounts/{nino}") {
        val nino = call.checkedPath(state, "2.0", "write:self-assessment", "{nino}") ?: return@post
        val name = call.validBody(listOf("accountName"))?.get("accountName")?.jsonPrimitive?.content ?: return@post
        val accounts = FinalReturnStore.savingsAccounts.getOrPut(nino) { ConcurrentHashMap() }
        if (name in accounts.values) return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("RULE_DUPLICATE_ACCOUNT_NAME", "Duplicate account name given for supplied NINO"))
        if (accounts.size >= 1000) return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("RULE_MAXIMUM_SAVINGS_ACCOUNTS_LIMIT", "The 1000 savings account limit exceeded"))
        val id = "SAVKB" + state.newToken().filter { it.isLetterOrDigit() }.uppercase().take(10)
        accounts[id] = name
        call.respondJson(HttpStatusCode.OK, AccountRef(id))
    }
    val summary = "/individuals/savings-income/uk-accounts/{nino}/{taxYear}/{savingsAccountId}"
    get(summary) {
        val key = call.checkedPath(state, "2.0", "read:self-assessment", "{nino}/{taxYear}") ?: return@get
        val (nino, taxYear) = key.split('/')
        FinalReturnStore.savingsSummaries[Triple(nino, taxYear, call.parameters["savingsAccountId"]!!)]
            ?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
    }
    put(summary) {
        val key = call.checkedPath(state, "2.0", "write:self-assessment", "{nino}/{taxYear}") ?: return@put
        val (nino, taxYear) = key.split('/')
        val id = call.parameters["savingsAccountId"]!!
        if (FinalReturnStore.savingsAccounts[nino]?.containsKey(id) != true) return@put call.notFound()
        val body = call.validBody() ?: return@put
        FinalReturnStore.savingsSummaries[Triple(nino, taxYear, id)] = body
        call.respondText("", status = HttpStatusCode.NoContent)
    }
}

/** CIS Deductions: the customer's submissions per NINO (submissionId -> body with taxYear); State Benefits: per NINO and tax year (benefitId -> benefit). */
object FinalReturnItems {
    /** (NINO, tax year) -> the customer's employments (employmentId -> body) and their financial details */
    val employments = ConcurrentHashMap<Pair<String, String>, MutableMap<String, JsonObject>>()
    val financialDetails = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    val cis = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    val benefits = ConcurrentHashMap<Pair<String, String>, MutableMap<String, JsonObject>>()
}

private val cisPeriodFields = listOf("periodData/*/deductionAmount", "periodData/*/deductionFromDate", "periodData/*/deductionToDate")

/** The tax year (2024-25) that a date up to 5 April of its year ends in. */
private fun taxYearOf(date: String): String {
    val year = date.take(4).toInt().let { if (date.drop(5) > "04-05") it + 1 else it }
    return "%d-%02d".format(year - 1, year % 100)
}

private fun sum(items: List<JsonObject>, field: String) = JsonPrimitive(items.sumOf { it[field]?.jsonPrimitive?.doubleOrNull ?: 0.0 })

private val benefitTypes = listOf("statePension", "statePensionLumpSum", "employmentSupportAllowance", "jobSeekersAllowance",
    "bereavementAllowance", "otherStateBenefits", "incapacityBenefit")
/** The types HMRC lists as arrays under a plural name; the others are one object each. */
private val listedTypes = setOf("employmentSupportAllowance", "jobSeekersAllowance", "incapacityBenefit")

fun Route.finalReturnItemRoutes(state: StubState) {
    val cis = "/individuals/deductions/cis/{nino}"
    post("$cis/amendments") {
        val nino = call.checkedPath(state, "3.0", "write:self-assessment", "{nino}") ?: return@post
        val body = call.validBody(listOf("fromDate", "toDate", "employerRef") + cisPeriodFields) ?: return@post
        val id = "S" + state.newToken().filter { it.isLetterOrDigit() }.uppercase().take(12)
        val periods = (body["periodData"] as? JsonArray)?.map { JsonObject(it.jsonObject + mapOf("submissionDate" to JsonPrimitive(now()))) }
        FinalReturnItems.cis.getOrPut(nino) { ConcurrentHashMap() }[id] =
            JsonObject(body + mapOf("periodData" to JsonArray(periods.orEmpty()), "taxYear" to JsonPrimitive(taxYearOf(body["toDate"]!!.jsonPrimitive.content))))
        call.respondJson(HttpStatusCode.OK, mapOf("submissionId" to id))
    }
    put("$cis/amendments/{submissionId}") {
        val nino = call.checkedPath(state, "3.0", "write:self-assessment", "{nino}") ?: return@put
        val held = FinalReturnItems.cis[nino] ?: emptyMap()
        val id = call.parameters["submissionId"]!!
        val old = held[id] ?: return@put call.notFound()
        val body = call.validBody(cisPeriodFields) ?: return@put
        (held as MutableMap)[id] = JsonObject(old + ("periodData" to body["periodData"]!!))
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    delete("$cis/amendments/{submissionId}") {
        val nino = call.checkedPath(state, "3.0", "write:self-assessment", "{nino}") ?: return@delete
        if (FinalReturnItems.cis[nino]?.remove(call.parameters["submissionId"]!!) == null) return@delete call.notFound()
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    get("$cis/current-position/{taxYear}/{source}") {
        val key = call.checkedPath(state, "3.0", "read:self-assessment", "{nino}/{taxYear}") ?: return@get
        val (nino, taxYear) = key.split('/')
        val source = call.parameters["source"]!!
        if (source !in listOf("all", "customer", "contractor")) return@get call.badRequest("FORMAT_SOURCE", "The source is invalid")
        val entries = if (source == "contractor") emptyList() else FinalReturnItems.cis[nino].orEmpty()
            .filterValues { it["taxYear"]?.jsonPrimitive?.content == taxYear }.map { (id, body) ->
                val periods = (body["periodData"] as JsonArray).map {
                    JsonObject(it.jsonObject + mapOf("submissionId" to JsonPrimitive(id), "source" to JsonPrimitive("customer")))
                }
                JsonObject(body - "taxYear" + mapOf("periodData" to JsonArray(periods), "totalDeductionAmount" to sum(periods, "deductionAmount"),
                    "totalCostOfMaterials" to sum(periods, "costOfMaterials"), "totalGrossAmountPaid" to sum(periods, "grossAmountPaid")))
            }
        if (entries.isEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, JsonObject(mapOf("totalDeductionAmount" to sum(entries, "totalDeductionAmount"),
            "totalCostOfMaterials" to sum(entries, "totalCostOfMaterials"), "totalGrossAmountPaid" to sum(entries, "totalGrossAmountPaid"),
            "cisDeductions" to JsonArray(entries))))
    }

    val benefits = "/individuals/state-benefits/{nino}/{taxYear}"
    fun RoutingCall.held(key: String) = key.split('/').let { (nino, taxYear) -> FinalReturnItems.benefits.getOrPut(nino to taxYear) { ConcurrentHashMap() } }
    get(benefits) {
        val key = call.checkedPath(state, "1.0", "read:self-assessment", "{nino}/{taxYear}") ?: return@get
        val held = call.held(key).values
        if (held.isEmpty()) return@get call.notFound()
        val groups = held.groupBy { it["benefitType"]!!.jsonPrimitive.content }.map { (type, items) ->
            val shown = items.map { JsonObject(it - "benefitType") }
            if (type in listedTypes) "${type}s" to JsonArray(shown) else type to shown.last()
        }.toMap()
        call.respondJson(HttpStatusCode.OK, JsonObject(mapOf("customerAddedStateBenefits" to JsonObject(groups))))
    }
    post(benefits) {
        val key = call.checkedPath(state, "1.0", "write:self-assessment", "{nino}/{taxYear}") ?: return@post
        val body = call.validBody(listOf("benefitType", "startDate")) ?: return@post
        if (body["benefitType"]!!.jsonPrimitive.content !in benefitTypes) return@post call.badRequest("FORMAT_BENEFIT_TYPE", "The benefit type is invalid")
        val id = java.util.UUID.randomUUID().toString()
        call.held(key)[id] = JsonObject(body + mapOf("benefitId" to JsonPrimitive(id), "submittedOn" to JsonPrimitive(now()), "createdBy" to JsonPrimitive("CUSTOMER")))
        call.respondJson(HttpStatusCode.OK, mapOf("benefitId" to id))
    }
    /** Changes benefit [benefitId]: [change] gives the new benefit from the held one and the body (null: deleted). */
    suspend fun RoutingCall.change(scopeBody: List<String>?, change: (JsonObject, JsonObject?) -> JsonObject?) {
        val key = checkedPath(state, "1.0", "write:self-assessment", "{nino}/{taxYear}") ?: return
        val held = held(key)
        val id = parameters["benefitId"]!!
        val old = held[id] ?: return notFound()
        val body = if (scopeBody == null) null else validBody(scopeBody) ?: return
        change(old, body)?.let { held[id] = it } ?: held.remove(id)
        respondText("", status = HttpStatusCode.NoContent)
    }
    put("$benefits/{benefitId}") { call.change(listOf("startDate")) { old, body -> JsonObject(old - "endDate" + body!! + ("submittedOn" to JsonPrimitive(now()))) } }
    put("$benefits/{benefitId}/amounts") { call.change(listOf("amount")) { old, body -> JsonObject(old - "taxPaid" + body!!) } }
    delete("$benefits/{benefitId}") { call.change(null) { _, _ -> null } }
    delete("$benefits/{benefitId}/amounts") { call.change(null) { old, _ -> JsonObject(old - "amount" - "taxPaid") } }
    for (action in listOf("ignore", "unignore")) post("$benefits/{benefitId}/$action") {
        val key = call.checkedPath(state, "1.0", "write:self-assessment", "{nino}/{taxYear}") ?: return@post
        if (call.held(key)[call.parameters["benefitId"]!!] == null) return@post call.notFound()
        // Only benefits HMRC holds can be ignored; this stand-in holds the customer's alone.
        call.respondJson(HttpStatusCode.Forbidden, HmrcError("RULE_IGNORE_FORBIDDEN", "This benefit was added by the customer and cannot be ignored"))
    }
}

/** Individuals Employments Income: the customer's employments and their financial details (HMRC's own are not held here). */
fun Route.employmentRoutes(state: StubState) {
    val base = "/individuals/employments-income/{nino}/{taxYear}"
    suspend fun RoutingCall.held(write: Boolean): Pair<Pair<String, String>, MutableMap<String, JsonObject>>? {
        val key = checkedPath(state, "2.0", if (write) "write:self-assessment" else "read:self-assessment", "{nino}/{taxYear}") ?: return null
        val (nino, taxYear) = key.split('/')
        return (nino to taxYear).let { it to FinalReturnItems.employments.getOrPut(it) { ConcurrentHashMap() } }
    }
    val employmentFields = listOf("employerName", "startDate", "occupationalPension")
    get(base) {
        val (_, held) = call.held(false) ?: return@get
        if (held.isEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, JsonObject(mapOf("customEmployments" to JsonArray(held.map { (id, body) ->
            JsonObject(mapOf("employmentId" to JsonPrimitive(id), "employerName" to body["employerName"]!!, "dateCustomerSubmitted" to body["submittedOn"]!!))
        }))))
    }
    post(base) {
        val (_, held) = call.held(true) ?: return@post
        val body = call.validBody(employmentFields) ?: return@post
        val id = java.util.UUID.randomUUID().toString()
        held[id] = JsonObject(body + ("submittedOn" to JsonPrimitive(now())))
        call.respondJson(HttpStatusCode.OK, mapOf("employmentId" to id))
    }
    get("$base/{employmentId}") {
        val (_, held) = call.held(false) ?: return@get
        held[call.parameters["employmentId"]!!]?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
    }
    put("$base/{employmentId}") {
        val (_, held) = call.held(true) ?: return@put
        val id = call.parameters["employmentId"]!!
        if (id !in held) return@put call.notFound()
        val body = call.validBody(employmentFields) ?: return@put
        held[id] = JsonObject(body + ("submittedOn" to JsonPrimitive(now())))
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    delete("$base/{employmentId}") {
        val (key, held) = call.held(true) ?: return@delete
        val id = call.parameters["employmentId"]!!
        if (held.remove(id) == null) return@delete call.notFound()
        FinalReturnItems.financialDetails.remove(Triple(key.first, key.second, id))
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    for (action in listOf("ignore", "unignore")) post("$base/{employmentId}/$action") {
        val (_, held) = call.held(true) ?: return@post
        if (call.parameters["employmentId"]!! !in held) return@post call.notFound()
        call.respondJson(HttpStatusCode.Forbidden, HmrcError("RULE_CUSTOM_EMPLOYMENT", "A custom employment cannot be ignored"))
    }
    val details = "$base/{employmentId}/financial-details"
    get(details) {
        val (key, _) = call.held(false) ?: return@get
        FinalReturnItems.financialDetails[Triple(key.first, key.second, call.parameters["employmentId"]!!)]
            ?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
    }
    put(details) {
        val (key, held) = call.held(true) ?: return@put
        val id = call.parameters["employmentId"]!!
        if (id !in held) return@put call.notFound()
        val body = call.validBody(listOf("employment/pay/taxablePayToDate", "employment/pay/totalTaxToDate")) ?: return@put
        FinalReturnItems.financialDetails[Triple(key.first, key.second, id)] =
            JsonObject(body + mapOf("submittedOn" to JsonPrimitive(now()), "source" to JsonPrimitive("CUSTOMER")))
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    delete(details) {
        val (key, _) = call.held(true) ?: return@delete
        if (FinalReturnItems.financialDetails.remove(Triple(key.first, key.second, call.parameters["employmentId"]!!)) == null) return@delete call.notFound()
        call.respondText("", status = HttpStatusCode.NoContent)
    }
}
