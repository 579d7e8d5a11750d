// Stand-in for HMRC's business APIs (not the real services): Business Details (list, details, quarterly period
// type, accounting type, periods of account, late accounting date rule), Obligations (income and expenditure,
// final declaration), Self-Employment Business and Property Business cumulative period summaries, annual
// submissions and foreign property details, Business Income Source Summary, Business Source Adjustable Summary
// and Individual Losses (loss claims; the losses and claims of a business and tax year). Businesses are the test businesses created through the test-support route; obligations are derived
// from each business's quarters (standard or calendar) and what was submitted; everything else is kept in memory.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable data class ObligationDetail(val periodStartDate: String, val periodEndDate: String, val dueDate: String, val status: String, val receivedDate: String? = null)
@Serializable data class BusinessObligation(val typeOfBusiness: String, val businessId: String, val obligationDetails: List<ObligationDetail>)
@Serializable data class ObligationList(val obligations: List<BusinessObligation>)
@Serializable data class FinalObligationList(val obligations: List<ObligationDetail>)
@Serializable data class ListedBusiness(val typeOfBusiness: String, val businessId: String, val tradingName: String? = null)
@Serializable data class BusinessListing(val listOfBusinesses: List<ListedBusiness>)
@Serializable data class AccountingPeriodDates(val start: String, val end: String)
@Serializable data class RetrievedBusiness(
    val businessId: String, val typeOfBusiness: String, val tradingName: String? = null, val tradingType: String? = null,
    val accountingPeriods: List<AccountingPeriodDates>, val firstAccountingPeriodStartDate: String? = null,
    val firstAccountingPeriodEndDate: String? = null, val latencyDetails: LatencyDetails? = null,
    val quarterlyTypeChoice: QuarterlyTypeChoice? = null, val commencementDate: String? = null, val cessationDate: String? = null,
    val businessAddressLineOne: String? = null, val businessAddressLineTwo: String? = null, val businessAddressLineThree: String? = null,
    val businessAddressLineFour: String? = null, val businessAddressPostcode: String? = null, val businessAddressCountryCode: String? = null,
)
@Serializable data class PeriodTypeBody(val quarterlyPeriodType: String)
@Serializable data class AccountingTypeBody(val accountingType: String)
@Serializable data class LateAccountingDateRule(val disapply: Boolean, val eligible: Boolean, val taxYearOfElection: String? = null)
@Serializable data class CalculationIdBody(val calculationId: String)
@Serializable data class TriggerPeriod(val startDate: String, val endDate: String)
@Serializable data class TriggerBody(val accountingPeriod: TriggerPeriod, val typeOfBusiness: String, val businessId: String)
@Serializable data class ClaimIdBody(val claimId: String)
@Serializable data class TypeOfClaimBody(val typeOfClaim: String)

/** What the business APIs keep: keyed by (NINO, business id, tax year) unless said. */
object BusinessStore {
    val periodTypes = ConcurrentHashMap<Triple<String, String, String>, String>()
    val cumulative = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    val annual = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    val accountingTypes = ConcurrentHashMap<Triple<String, String, String>, String>()
    val periodsOfAccount = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    val ladrDisapplied = ConcurrentHashMap<Triple<String, String, String>, Boolean>()
    val foreignProperties = ConcurrentHashMap<Triple<String, String, String>, MutableList<JsonObject>>()
    /** calculation id -> (NINO, trigger, tax year); its adjustments once sent */
    val summaries = ConcurrentHashMap<String, Triple<String, TriggerBody, String>>()
    val adjustments = ConcurrentHashMap<String, JsonObject>()
    /** calculation id -> when it was triggered and, once adjusted, when that was */
    val requestedAt = ConcurrentHashMap<String, String>()
    val adjustedAt = ConcurrentHashMap<String, String>()
    /** Individual Losses 7.0: the losses and claims as sent */
    val lossesAndClaims = ConcurrentHashMap<Triple<String, String, String>, JsonObject>()
    /** claim id -> (NINO, claim) */
    val claims = ConcurrentHashMap<String, Pair<String, JsonObject>>()
    /** (NINO, business id, quarter end) -> that quarter's obligation, met on the day a cumulative summary first covered it */
    val quartersReceived = ConcurrentHashMap<Triple<String, String, String>, ObligationDetail>()
}

private fun taxYearOf(date: LocalDate): String {
    val start = if (date < LocalDate.of(date.year, 4, 6)) date.year - 1 else date.year
    return "%d-%02d".format(start, (start + 1) % 100)
}

/** The four quarters' (start, end, due) of [taxYear], each starting the day after the one before. */
fun quarters(taxYear: String, calendar: Boolean): List<Triple<LocalDate, LocalDate, LocalDate>> {
    val y = taxYear.take(4).toInt()
    val ends = if (calendar) listOf(LocalDate.of(y, 6, 30), LocalDate.of(y, 9, 30), LocalDate.of(y, 12, 31), LocalDate.of(y + 1, 3, 31))
    else listOf(LocalDate.of(y, 7, 5), LocalDate.of(y, 10, 5), LocalDate.of(y + 1, 1, 5), LocalDate.of(y + 1, 4, 5))
    val dues = listOf(LocalDate.of(y, 8, 7), LocalDate.of(y, 11, 7), LocalDate.of(y + 1, 2, 7), LocalDate.of(y + 1, 5, 7))
    val start = if (calendar) LocalDate.of(y, 4, 1) else LocalDate.of(y, 4, 6)
    return ends.indices.map { Triple(if (it == 0) start else ends[it - 1].plusDays(1), ends[it], dues[it]) }
}

/** The end date of a submitted cumulative summary (self-employment: periodDates; property: toDate). */
private fun periodEnd(body: JsonObject): String? =
    (body["periodDates"] as? JsonObject)?.get("periodEndDate")?.jsonPrimitive?.content ?: body["toDate"]?.jsonPrimitive?.content

/** Every number in [element], summed by field name (lists and nested objects included). */
private fun sums(element: JsonElement?, into: MutableMap<String, Double> = mutableMapOf()): MutableMap<String, Double> {
    when (element) {
        is JsonObject -> element.forEach { (k, v) ->
            if (v is JsonPrimitive && !v.isString) v.doubleOrNull?.let { into.merge(k, it, Double::plus) } else sums(v, into)
        }
        is kotlinx.serialization.json.JsonArray -> element.forEach { sums(it, into) }
        else -> {}
    }
    return into
}

private val incomeFields = setOf("turnover", "other", "periodAmount", "premiumsOfLeaseGrant", "otherPropertyIncome", "rentAmount",
    "rentsReceived", "reversePremiums", "taxDeducted", "otherIncome")

internal suspend fun ApplicationCall.notFound() =
    respondJson(HttpStatusCode.NotFound, HmrcError("MATCHING_RESOURCE_NOT_FOUND", "Matching resource not found"))

private suspend fun ApplicationCall.done(status: HttpStatusCode = HttpStatusCode.NoContent) {
    respondText("", status = status)
}

fun Route.businessRoutes(state: StubState) {
    val hmrc = state.hmrc
    // Each business's profit for the year, from its cumulative summary, feeds the stand-in's tax calculation.
    if (IncomeTaxState.profitSources.none { it is BusinessProfits }) IncomeTaxState.profitSources.add(BusinessProfits(hmrc))
    TestDataForgetters.add { nino ->
        with(BusinessStore) {
            listOf(periodTypes, cumulative, annual, accountingTypes, periodsOfAccount, ladrDisapplied, foreignProperties, lossesAndClaims, quartersReceived)
                .forEach { it.keys.removeIf { k -> nino == null || k.first == nino } }
            summaries.filterValues { nino == null || it.first == nino }.keys.forEach { id -> listOf(summaries, adjustments, requestedAt, adjustedAt).forEach { it.remove(id) } }
            claims.values.removeIf { nino == null || it.first == nino }
        }
    }
    fun nino(call: ApplicationCall) = call.parameters["nino"]!!.uppercase()
    fun business(nino: String, id: String?) = hmrc.businesses[nino]?.firstOrNull { it.businessId == id }
    fun key(call: ApplicationCall) = Triple(nino(call), call.parameters["businessId"]!!, call.parameters["taxYear"]!!)
    fun isCalendar(nino: String, b: CreatedBusiness, taxYear: String) =
        (BusinessStore.periodTypes[Triple(nino, b.businessId, taxYear)] ?: b.business.quarterlyTypeChoice?.quarterlyPeriodType)
            .equals("calendar", ignoreCase = true)
    val read = "read:self-assessment"
    val write = "write:self-assessment"

    // ---- Business Details ----
    get("/individuals/business/details/{nino}/list") {
        if (!call.admitted(state, "2.0", read)) return@get
        val list = hmrc.businesses[nino(call)] ?: return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, BusinessListing(list.map { ListedBusiness(it.business.typeOfBusiness!!, it.businessId, it.business.tradingName) }))
    }
    get("/individuals/business/details/{nino}/{businessId}") {
        if (!call.admitted(state, "2.0", read)) return@get
        val nino = nino(call)
        val b = business(nino, call.parameters["businessId"]) ?: return@get call.notFound()
        val year = taxYearOf(LocalDate.now())
        val t = b.business
        // accountingPeriods here is always the current tax year's 6 April to 5 April, whatever the
        // business. HMRC instead returns the business's own accounting periods.
        call.respondJson(HttpStatusCode.OK, RetrievedBusiness(
            b.businessId, t.typeOfBusiness!!, t.tradingName, t.tradingType,
            listOf(AccountingPeriodDates("${year.take(4)}-04-06", "${year.take(4).toInt() + 1}-04-05")),
            t.firstAccountingPeriodStartDate, t.firstAccountingPeriodEndDate, t.latencyDetails,
            BusinessStore.periodTypes.entries.filter { it.key.first == nino && it.key.second == b.businessId }.maxByOrNull { it.key.third }
                ?.let { QuarterlyTypeChoice(it.value, it.key.third) } ?: t.quarterlyTypeChoice,
            t.commencementDate, t.cessationDate, t.businessAddressLineOne, t.businessAddressLineTwo, t.businessAddressLineThree,
            t.businessAddressLineFour, t.businessAddressPostcode, t.businessAddressCountryCode,
        ))
    }
    put("/individuals/business/details/{nino}/{businessId}/{taxYear}") {
        if (!call.admitted(state, "2.0", write)) return@put
        val k = key(call)
        business(k.first, k.second) ?: return@put call.notFound()
        val type = call.receive<PeriodTypeBody>().quarterlyPeriodType
        if (type !in setOf("standard", "calendar")) return@put call.badRequest("FORMAT_QUARTERLY_PERIOD_TYPE", "quarterlyPeriodType must be standard or calendar")
        if (BusinessStore.cumulative.containsKey(k) && BusinessStore.periodTypes[k] != type)
            return@put call.badRequest("RULE_REQUEST_CANNOT_BE_FULFILLED", "The quarterly period type cannot change once a quarter of the tax year is submitted")
        BusinessStore.periodTypes[k] = type
        call.done()
    }
    route3("accounting-type", state) { call, k, method ->
        when (method) {
            "GET" -> call.respondJson(HttpStatusCode.OK, AccountingTypeBody(BusinessStore.accountingTypes[k]
                ?: business(k.first, k.second)?.business?.accountingType ?: "CASH"))
            else -> {
                val type = call.receive<AccountingTypeBody>().accountingType
                if (type !in setOf("CASH", "ACCRUAL")) return@route3 call.badRequest("FORMAT_ACCOUNTING_TYPE", "accountingType must be CASH or ACCRUAL")
                BusinessStore.accountingTypes[k] = type
                call.done()
            }
        }
    }
    route3("periods-of-account", state) { call, k, method ->
        when (method) {
            "GET" -> BusinessStore.periodsOfAccount[k]?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
            else -> {
                val body = call.receive<JsonObject>()
                val dates = (body["periodsOfAccountDates"] as? kotlinx.serialization.json.JsonArray)?.map {
                    it.jsonObject["startDate"]!!.jsonPrimitive.content to it.jsonObject["endDate"]!!.jsonPrimitive.content
                } ?: emptyList()
                if (dates.any { runCatching { LocalDate.parse(it.first) > LocalDate.parse(it.second) }.getOrDefault(true) })
                    return@route3 call.badRequest("RULE_END_DATE_BEFORE_START_DATE", "An end date is before its start date")
                BusinessStore.periodsOfAccount[k] = JsonObject(body + ("submittedOn" to JsonPrimitive(java.time.Instant.now().toString())))
                call.done()
            }
        }
    }
    get("/individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule") {
        if (!call.admitted(state, "2.0", read)) return@get
        val k = key(call)
        business(k.first, k.second) ?: return@get call.notFound()
        val disapplied = BusinessStore.ladrDisapplied[k] == true
        // eligible is always true in this stub. HMRC works out eligibility for the late accounting
        // date rule for each business.
        call.respondJson(HttpStatusCode.OK, LateAccountingDateRule(disapplied, true, if (disapplied) k.third else null))
    }
    put("/individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule/disapply") {
        if (!call.admitted(state, "2.0", write)) return@put
        BusinessStore.ladrDisapplied[key(call)] = true
        call.done()
    }
    delete("/individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule/disapply") {
        if (!call.admitted(state, "2.0", write)) return@delete
        BusinessStore.ladrDisapplied.remove(key(call)) ?: return@delete call.notFound()
        call.done()
    }

    // ---- Obligations ----
    get("/obligations/details/{nino}/income-and-expenditure") {
        if (!call.admitted(state, "3.0", read)) return@get
        val nino = nino(call)
        val q = call.request.queryParameters
        val from = q["fromDate"]?.let(LocalDate::parse)
        val to = q["toDate"]?.let(LocalDate::parse)
        val years = if (from != null && to != null) generateSequence(taxYearOf(from)) { y -> "%d-%02d".format(y.take(4).toInt() + 1, (y.take(4).toInt() + 2) % 100) }
            .takeWhile { LocalDate.of(it.take(4).toInt(), 4, 6) <= to }.toList() else listOf(taxYearOf(LocalDate.now()))
        val result = (hmrc.businesses[nino] ?: emptyList())
            .filter { b -> (q["typeOfBusiness"] ?: b.business.typeOfBusiness) == b.business.typeOfBusiness && (q["businessId"] ?: b.businessId) == b.businessId }
            .map { b ->
                BusinessObligation(b.business.typeOfBusiness!!, b.businessId, years.flatMap { year ->
                    val submitted = BusinessStore.cumulative[Triple(nino, b.businessId, year)]?.let(::periodEnd)?.let(LocalDate::parse)
                    quarters(year, isCalendar(nino, b, year)).map { (start, end, due) ->
                        val met = submitted != null && submitted >= end
                        // A met quarter's receivedDate is the date of this request, so it changes
                        // from one call to the next. HMRC gives the date the submission was
                        // received.
                        ObligationDetail(start.toString(), end.toString(), due.toString(), if (met) "fulfilled" else "open", if (met) LocalDate.now().toString() else null)
                    }
                }.filter { q["status"] == null || it.status.equals(q["status"], true) })
            }
        if (result.isEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, ObligationList(result))
    }
    get("/obligations/details/{nino}/final-declaration") {
        if (!call.admitted(state, "3.0", read)) return@get
        val year = call.request.queryParameters["taxYear"] ?: taxYearOf(LocalDate.now())
        if (!validTaxYear(year)) return@get call.badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid")
        val y = year.take(4).toInt()
        // Met by the year's first final declaration.
        val declared = IncomeTaxState.declarations[nino(call) to year]?.let { synchronized(it) { it.firstOrNull() } }
        call.respondJson(HttpStatusCode.OK, FinalObligationList(listOf(ObligationDetail("$y-04-06", "${y + 1}-04-05", "${y + 2}-01-31",
            if (declared != null) "fulfilled" else "open", declared?.receivedDate))))
    }

    // ---- Cumulative period summaries and annual submissions ----
    for ((base, version) in listOf("/individuals/business/self-employment/{nino}/{businessId}" to "5.0",
        "/individuals/business/property/uk/{nino}/{businessId}" to "6.0", "/individuals/business/property/foreign/{nino}/{businessId}" to "6.0")) {
        for ((part, store) in listOf("cumulative" to BusinessStore.cumulative, "annual" to BusinessStore.annual)) {
            put("$base/$part/{taxYear}") {
                if (!call.admitted(state, version, write)) return@put
                val k = key(call)
                if (!validTaxYear(k.third)) return@put call.badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid")
                val b = business(k.first, k.second) ?: return@put call.notFound()
                val body = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: return@put call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
                if (part == "cumulative") {
                    val end = periodEnd(body)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                        ?: return@put call.badRequest("FORMAT_END_DATE", "The period end date is missing or invalid")
                    if (taxYearOf(end) != k.third) return@put call.badRequest("RULE_END_DATE_NOT_ALIGNED_WITH_REPORTING_TYPE", "The period is not in the tax year")
                    quarters(k.third, isCalendar(k.first, b, k.third)).filter { it.second <= end }.forEach { (start, qEnd, due) ->
                        BusinessStore.quartersReceived.putIfAbsent(Triple(k.first, k.second, qEnd.toString()),
                            ObligationDetail(start.toString(), qEnd.toString(), due.toString(), "fulfilled", LocalDate.now().toString()))
                    }
                }
                store[k] = JsonObject(body + ("submittedOn" to JsonPrimitive(java.time.Instant.now().toString())))
                call.done()
            }
            get("$base/$part/{taxYear}") {
                if (!call.admitted(state, version, read)) return@get
                store[key(call)]?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
            }
        }
        delete("$base/annual/{taxYear}") {
            if (!call.admitted(state, version, write)) return@delete
            BusinessStore.annual.remove(key(call)) ?: return@delete call.notFound()
            call.done()
        }
    }
    delete("/individuals/business/property/{nino}/{businessId}/annual/{taxYear}") {
        if (!call.admitted(state, "6.0", write)) return@delete
        BusinessStore.annual.remove(key(call)) ?: return@delete call.notFound()
        call.done()
    }

    // ---- Business Income Source Summary: the tax year's cumulative figures, totalled ----
    get("/individuals/self-assessment/income-summary/{nino}/{typeOfBusiness}/{taxYear}/{businessId}") {
        if (!call.admitted(state, "3.0", read)) return@get
        val k = key(call)
        business(k.first, k.second) ?: return@get call.notFound()
        val figures = sums(BusinessStore.cumulative[k] ?: return@get call.notFound())
        val income = figures.filterKeys { it in incomeFields && it != "taxDeducted" }.values.sum()
        val expenses = figures.filterKeys { it !in incomeFields }.values.sum()
        val net = income - expenses
        call.respondJson(HttpStatusCode.OK, buildJsonObject {
            put("typeOfBusiness", call.parameters["typeOfBusiness"]); put("businessId", k.second)
            put("total", buildJsonObject { put("income", income); put("expenses", expenses) })
            // The taxable profit and loss are copies of the net figures, with nothing added or
            // deducted. HMRC's taxable figures also take in the business's additions and
            // deductions.
            put("profit", buildJsonObject { put("net", maxOf(0.0, net)); put("taxable", maxOf(0.0, net)) })
            put("loss", buildJsonObject { put("net", maxOf(0.0, -net)); put("taxable", maxOf(0.0, -net)) })
        })
    }

    // ---- Foreign property details ----
    get("/individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}") {
        if (!call.admitted(state, "6.0", read)) return@get
        val list = BusinessStore.foreignProperties[key(call)] ?: return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("foreignPropertyDetails", kotlinx.serialization.json.JsonArray(list.toList())) })
    }
    post("/individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}") {
        if (!call.admitted(state, "6.0", write)) return@post
        val body = call.receive<JsonObject>()
        if (body["propertyName"]?.jsonPrimitive?.content.isNullOrBlank() || body["countryCode"]?.jsonPrimitive?.content?.length != 3)
            return@post call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "A property needs a name and a three-letter country code")
        BusinessStore.foreignProperties.getOrPut(key(call)) { mutableListOf() }.add(JsonObject(body + ("propertyId" to JsonPrimitive(UUID.randomUUID().toString()))))
        call.done(HttpStatusCode.OK)
    }
    put("/individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}/{propertyId}") {
        if (!call.admitted(state, "6.0", write)) return@put
        val list = BusinessStore.foreignProperties[key(call)] ?: return@put call.notFound()
        val id = call.parameters["propertyId"]!!
        val i = list.indexOfFirst { it["propertyId"]?.jsonPrimitive?.content == id }.takeIf { it >= 0 } ?: return@put call.notFound()
        val body = call.receive<JsonObject>()
        if (body["endDate"] != null && body["endReason"] == null) return@put call.badRequest("RULE_MISSING_END_DETAILS", "An end date needs an end reason")
        list[i] = JsonObject(list[i] + body)
        call.done()
    }

    // ---- Business Source Adjustable Summary ----
    post("/individuals/self-assessment/adjustable-summary/{nino}/trigger") {
        if (!call.admitted(state, "7.0", write)) return@post
        val trigger = call.receive<TriggerBody>()
        val nino = nino(call)
        business(nino, trigger.businessId) ?: return@post call.notFound()
        val year = taxYearOf(LocalDate.parse(trigger.accountingPeriod.endDate))
        if (!BusinessStore.cumulative.containsKey(Triple(nino, trigger.businessId, year)))
            return@post call.badRequest("RULE_NO_ACCOUNTING_PERIOD", "No periods have been submitted for the accounting period")
        val id = UUID.randomUUID().toString()
        BusinessStore.summaries[id] = Triple(nino, trigger, year)
        BusinessStore.requestedAt[id] = java.time.Instant.now().toString()
        call.respondJson(HttpStatusCode.OK, CalculationIdBody(id))
    }
    get("/individuals/self-assessment/adjustable-summary/{nino}/{taxYear}") {
        if (!call.admitted(state, "7.0", read)) return@get
        val nino = nino(call)
        val businessId = call.request.queryParameters["businessId"]
        val sources = BusinessStore.summaries.filter { (_, v) -> v.first == nino && v.third == call.parameters["taxYear"] && (businessId ?: v.second.businessId) == v.second.businessId }
            .entries.groupBy { it.value.second.businessId }.map { (id, held) ->
                val trigger = held.first().value.second
                buildJsonObject {
                    put("businessId", id); put("typeOfBusiness", trigger.typeOfBusiness); put("taxYear", held.first().value.third)
                    put("accountingPeriod", buildJsonObject { put("startDate", trigger.accountingPeriod.startDate); put("endDate", trigger.accountingPeriod.endDate) })
                    put("summaries", kotlinx.serialization.json.JsonArray(held.map { (calc, v) ->
                        JsonObject(adjustableSummary(calc, nino, v.second, v.third)["metadata"]!!.jsonObject.filterKeys { it in listedFields })
                    }))
                }
            }
        if (sources.isEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("businessSources", kotlinx.serialization.json.JsonArray(sources)) })
    }
    for (source in listOf("self-employment", "uk-property", "foreign-property")) {
        get("/individuals/self-assessment/adjustable-summary/{nino}/$source/{calculationId}/{taxYear}") {
            if (!call.admitted(state, "7.0", read)) return@get
            val id = call.parameters["calculationId"]!!
            val (nino, trigger, year) = BusinessStore.summaries[id]?.takeIf { it.first == nino(call) } ?: return@get call.notFound()
            call.respondJson(HttpStatusCode.OK, adjustableSummary(id, nino, trigger, year))
        }
        post("/individuals/self-assessment/adjustable-summary/{nino}/$source/{calculationId}/adjust/{taxYear}") {
            if (!call.admitted(state, "7.0", write)) return@post
            val id = call.parameters["calculationId"]!!
            BusinessStore.summaries[id]?.takeIf { it.first == nino(call) } ?: return@post call.notFound()
            if (BusinessStore.adjustments.containsKey(id)) return@post call.badRequest("RULE_ALREADY_ADJUSTED", "The summary has already been adjusted")
            BusinessStore.adjustments[id] = call.receive<JsonObject>()
            BusinessStore.adjustedAt[id] = java.time.Instant.now().toString()
            call.done(HttpStatusCode.OK)
        }
    }

    // ---- Individual Losses: loss claims ----
    post("/individuals/losses/{nino}/loss-claims") {
        if (!call.admitted(state, "5.0", write)) return@post
        val claim = call.receive<JsonObject>()
        val nino = nino(call)
        business(nino, claim["businessId"]?.jsonPrimitive?.content) ?: return@post call.notFound()
        if (claim["typeOfClaim"] == null || claim["taxYearClaimedFor"] == null)
            return@post call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "A claim needs typeOfClaim and taxYearClaimedFor")
        val id = UUID.randomUUID().toString().take(15)
        BusinessStore.claims[id] = nino to JsonObject(claim + ("lastModified" to JsonPrimitive(java.time.Instant.now().toString())))
        call.respondJson(HttpStatusCode.Created, ClaimIdBody(id))
    }
    get("/individuals/losses/{nino}/loss-claims/tax-year/{taxYear}") {
        if (!call.admitted(state, "5.0", read)) return@get
        val nino = nino(call)
        val year = call.parameters["taxYear"]!!
        val list = BusinessStore.claims.filter { (_, v) ->
            v.first == nino && v.second["taxYearClaimedFor"]?.jsonPrimitive?.content == year &&
                (call.request.queryParameters["businessId"] ?: v.second["businessId"]?.jsonPrimitive?.content) == v.second["businessId"]?.jsonPrimitive?.content
        }.map { (id, v) -> JsonObject(v.second + ("claimId" to JsonPrimitive(id))) }
        if (list.isEmpty()) return@get call.notFound()
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("claims", kotlinx.serialization.json.JsonArray(list)) })
    }
    post("/individuals/losses/{nino}/loss-claims/{claimId}/change-type-of-claim") {
        if (!call.admitted(state, "5.0", write)) return@post
        val id = call.parameters["claimId"]!!
        val (nino, claim) = BusinessStore.claims[id]?.takeIf { it.first == nino(call) } ?: return@post call.notFound()
        val type = call.receive<TypeOfClaimBody>().typeOfClaim
        if (claim["typeOfClaim"]?.jsonPrimitive?.content == type) return@post call.badRequest("RULE_NO_CHANGE", "The claim already has this type")
        BusinessStore.claims[id] = nino to JsonObject(claim + ("typeOfClaim" to JsonPrimitive(type)))
        call.done(HttpStatusCode.OK)
    }
    // ---- Individual Losses 7.0: the losses and claims of a business for a tax year ----
    val lossesAndClaims = "/individuals/losses/{nino}/businesses/{businessId}/loss-claims/{taxYear}"
    put(lossesAndClaims) {
        if (!call.admitted(state, "7.0", write)) return@put
        val k = key(call)
        business(k.first, k.second) ?: return@put call.notFound()
        val body = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return@put call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        BusinessStore.lossesAndClaims[k] = JsonObject(body + ("submittedOn" to JsonPrimitive(java.time.Instant.now().toString())))
        call.done()
    }
    get(lossesAndClaims) {
        if (!call.admitted(state, "7.0", read)) return@get
        BusinessStore.lossesAndClaims[key(call)]?.let { call.respondJson(HttpStatusCode.OK, it) } ?: call.notFound()
    }
    delete(lossesAndClaims) {
        if (!call.admitted(state, "7.0", write)) return@delete
        BusinessStore.lossesAndClaims.remove(key(call)) ?: return@delete call.notFound()
        call.done()
    }
    delete("/individuals/losses/{nino}/loss-claims/{claimId}") {
        if (!call.admitted(state, "5.0", write)) return@delete
        val id = call.parameters["claimId"]!!
        BusinessStore.claims[id]?.takeIf { it.first == nino(call) } ?: return@delete call.notFound()
        BusinessStore.claims.remove(id)
        call.done()
    }
}

/** GET and PUT of a Business Details sub-resource under {taxYear}/[name]. */
private fun Route.route3(name: String, state: StubState, handle: suspend (ApplicationCall, Triple<String, String, String>, String) -> Unit) {
    val path = "/individuals/business/details/{nino}/{businessId}/{taxYear}/$name"
    fun key(call: ApplicationCall) = Triple(call.parameters["nino"]!!.uppercase(), call.parameters["businessId"]!!, call.parameters["taxYear"]!!)
    get(path) { if (call.admitted(state, "2.0", "read:self-assessment")) handle(call, key(call), "GET") }
    put(path) { if (call.admitted(state, "2.0", "write:self-assessment")) handle(call, key(call), "PUT") }
}

/** The metadata of each summary that the list of adjustable summaries gives. */
private val listedFields = setOf("calculationId", "requestedDateTime", "summaryStatus", "adjustedSummary", "adjustedDateTime")

/** The summary HMRC computes: the tax year's cumulative figures, income and expenses totalled, plus any adjustments. */
private fun adjustableSummary(id: String, nino: String, trigger: TriggerBody, year: String): JsonObject {
    val figures = sums(BusinessStore.cumulative[Triple(nino, trigger.businessId, year)])
    val adjusted = BusinessStore.adjustments[id]
    val adj = sums(adjusted)
    fun total(income: Boolean, from: Map<String, Double>) = from.filterKeys { (it in incomeFields) == income && it != "taxDeducted" }.values.sum()
    val income = total(true, figures)
    val expenses = total(false, figures)
    val adjustedIncome = income + total(true, adj)
    val adjustedExpenses = expenses + total(false, adj)
    return buildJsonObject {
        put("metadata", buildJsonObject {
            put("typeOfBusiness", trigger.typeOfBusiness); put("businessId", trigger.businessId); put("calculationId", id)
            put("accountingPeriod", buildJsonObject { put("startDate", trigger.accountingPeriod.startDate); put("endDate", trigger.accountingPeriod.endDate) })
            put("taxYear", year); put("summaryStatus", if (supersededBy(id, nino, trigger, year)) "superseded" else "valid"); put("adjustedSummary", adjusted != null)
            put("requestedDateTime", BusinessStore.requestedAt[id]); BusinessStore.adjustedAt[id]?.let { put("adjustedDateTime", it) }
        })
        put("adjustableSummaryCalculation", buildJsonObject {
            put("totalIncome", income); put("totalExpenses", expenses)
            put("netProfit", maxOf(0.0, income - expenses)); put("netLoss", maxOf(0.0, expenses - income))
        })
        if (adjusted != null) {
            put("adjustments", adjusted)
            put("adjustedSummaryCalculation", buildJsonObject {
                put("totalIncome", adjustedIncome); put("totalExpenses", adjustedExpenses)
                put("netProfit", maxOf(0.0, adjustedIncome - adjustedExpenses)); put("netLoss", maxOf(0.0, adjustedExpenses - adjustedIncome))
            })
        }
    }
}

/** A summary is superseded once a later one is triggered for the same business and tax year. */
private fun supersededBy(id: String, nino: String, trigger: TriggerBody, year: String) = BusinessStore.summaries.any { (other, v) ->
    other != id && v.first == nino && v.second.businessId == trigger.businessId && v.third == year &&
        BusinessStore.requestedAt[other].orEmpty() > BusinessStore.requestedAt[id].orEmpty()
}

/** The year's profit of each business of a NINO: income less expenses of its cumulative summary. */
private class BusinessProfits(private val hmrc: HmrcState) : (String, String) -> List<SourceProfit> {
    override fun invoke(nino: String, taxYear: String) = hmrc.businesses[nino].orEmpty().mapNotNull { b ->
        val figures = sums(BusinessStore.cumulative[Triple(nino, b.businessId, taxYear)] ?: return@mapNotNull null)
        val income = figures.filterKeys { it in incomeFields && it != "taxDeducted" }.values.sum()
        val expenses = figures.filterKeys { it !in incomeFields }.values.sum()
        SourceProfit(b.business.typeOfBusiness.orEmpty(), b.businessId, income - expenses)
    }
}
