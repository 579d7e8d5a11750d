// Stand-in for the HMRC APIs that the vendor's bridge passes on under /mtd (not the real services):
// Create Test User, Self Assessment Test Support (test business, test ITSA status), ITSA Status and
// Test Fraud Prevention Headers. It checks the bearer token (expiry, scopes), the Accept version and
// HMRC's rate limit as HMRC does, and keeps what is created in memory.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.http.ContentType
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate

@Serializable data class HmrcError(val code: String, val message: String)
@Serializable data class TestUserRequest(val serviceNames: List<String> = emptyList())
@Serializable data class Address(val line1: String, val line2: String, val postcode: String)
@Serializable data class IndividualDetails(val firstName: String, val lastName: String, val dateOfBirth: String, val address: Address)
@Serializable data class TestIndividual(
    val userId: String, val password: String, val userFullName: String, val emailAddress: String,
    val individualDetails: IndividualDetails, val saUtr: String? = null, val nino: String? = null,
    val mtdItId: String? = null, val vrn: String? = null, val vatRegistrationDate: String? = null,
    val groupIdentifier: String,
)
@Serializable data class TestAgentUser(
    val userId: String, val password: String, val userFullName: String, val emailAddress: String,
    val agentServicesAccountNumber: String, val groupIdentifier: String,
)
@Serializable data class LatencyDetails(
    val latencyEndDate: String? = null, val taxYear1: String? = null, val latencyIndicator1: String? = null,
    val taxYear2: String? = null, val latencyIndicator2: String? = null,
)
@Serializable data class QuarterlyTypeChoice(val quarterlyPeriodType: String? = null, val taxYearOfChoice: String? = null)
@Serializable data class TestBusiness(
    val typeOfBusiness: String? = null, val tradingName: String? = null, val tradingType: String? = null,
    val firstAccountingPeriodStartDate: String? = null, val firstAccountingPeriodEndDate: String? = null,
    val latencyDetails: LatencyDetails? = null, val quarterlyTypeChoice: QuarterlyTypeChoice? = null,
    val accountingType: String? = null, val commencementDate: String? = null, val cessationDate: String? = null,
    val businessAddressLineOne: String? = null, val businessAddressLineTwo: String? = null,
    val businessAddressLineThree: String? = null, val businessAddressLineFour: String? = null,
    val businessAddressPostcode: String? = null, val businessAddressCountryCode: String? = null,
)
@Serializable data class CreatedBusiness(val businessId: String, val business: TestBusiness)
@Serializable data class BusinessId(val businessId: String)
@Serializable data class StatusDetail(
    val submittedOn: String, val status: String, val statusReason: String? = null, val businessIncome2YearsPrior: Double? = null,
)
@Serializable data class ItsaStatusAmendment(val itsaStatusDetails: List<StatusDetail> = emptyList())
@Serializable data class ItsaStatusElement(val taxYear: String, val itsaStatusDetails: List<StatusDetail>)
@Serializable data class ItsaStatuses(val itsaStatuses: List<ItsaStatusElement>)
@Serializable data class HeaderIssue(val code: String, val message: String, val headers: List<String>)
@Serializable data class HeaderValidation(
    val specVersion: String, val code: String, val message: String,
    val errors: List<HeaderIssue>? = null, val warnings: List<HeaderIssue>? = null,
)

private val random = SecureRandom()

/** HMRC answers application/json whatever versioned Accept type was asked for. */
internal suspend inline fun <reified T> ApplicationCall.respondJson(status: HttpStatusCode, value: T) =
    respondText(json.encodeToString(value), ContentType.Application.Json, status)
private fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
private fun letter(from: String) = from[random.nextInt(from.length)]

/** A NINO of HMRC's format: allowed prefix letters, six digits, suffix A-D. */
fun newNino(): String {
    while (true) {
        val prefix = "${letter("ABCEGHJKLMNOPRSTWXYZ")}${letter("ABCEGHJKLMNPRSTWXYZ")}"
        if (prefix !in setOf("BG", "GB", "KN", "NK", "NT", "TN", "ZZ")) return prefix + digits(6) + letter("ABCD")
    }
}

/** A nine-digit VRN whose last two digits are the mod-97 check of the first seven (weights 8 to 2). */
fun newVrn(): String {
    val first = "1" + digits(6)
    val sum = first.mapIndexed { i, c -> (c - '0') * (8 - i) }.sum()
    return first + "%02d".format((97 - sum % 97) % 97)
}

private val itsaStatusValues = setOf("No Status", "MTD Mandated", "MTD Voluntary", "Annual", "Non Digital", "Dormant", "MTD Exempt")
internal val ninoRegex = Regex("^((?!(BG|GB|KN|NK|NT|TN|ZZ)|([DFIQUV])[A-Z]|[A-Z]([DFIOQUV]))[A-Z]{2})[0-9]{6}[A-D]$")
private val taxYearRegex = Regex("^(\\d{4})-(\\d{2})$")

internal fun validTaxYear(taxYear: String) =
    taxYearRegex.matchEntire(taxYear)?.let { (it.groupValues[1].toInt() + 1) % 100 == it.groupValues[2].toInt() } == true

/**
 * HMRC's checks before an API answers: the rate limit, the Accept version, and the bearer token, which
 * must be known and unexpired and, for a user-restricted call ([scope] given), carry that scope.
 * Answers the refusal itself and gives false.
 */
internal suspend fun ApplicationCall.admitted(state: StubState, version: String, scope: String?): Boolean {
    val hmrc = state.hmrc
    // HMRC names every API answer with a correlation id.
    response.header("X-CorrelationId", java.util.UUID.randomUUID().toString())
    val now = System.currentTimeMillis()
    val throttled = synchronized(hmrc.recentCalls) {
        while (hmrc.recentCalls.isNotEmpty() && hmrc.recentCalls.first() < now - 1000) hmrc.recentCalls.removeFirst()
        (hmrc.recentCalls.size >= hmrc.ratePerSecond).also { if (!it) hmrc.recentCalls.addLast(now) }
    }
    if (throttled) {
        respondJson(HttpStatusCode.TooManyRequests, HmrcError("MESSAGE_THROTTLED_OUT", "The request for the API is throttled as you have exceeded your quota."))
        return false
    }
    if (request.header("Accept") != "application/vnd.hmrc.$version+json") {
        respondJson(HttpStatusCode.NotAcceptable, HmrcError("ACCEPT_HEADER_INVALID", "The accept header is missing or invalid"))
        return false
    }
    val token = request.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    val granted = token?.let { hmrc.accessTokens[it] }
    val refusal = when {
        token == null -> HmrcError("MISSING_CREDENTIALS", "Authentication information is not provided")
        granted == null || (hmrc.expiries[token] ?: 0) < now -> HmrcError("INVALID_CREDENTIALS", "Invalid Authentication information provided")
        scope != null && granted.isBlank() -> HmrcError("INCORRECT_ACCESS_TOKEN_TYPE", "The access token type used is not supported when invoking the API")
        else -> null
    }
    if (refusal != null) {
        response.header("WWW-Authenticate", "Bearer")
        respondJson(HttpStatusCode.Unauthorized, refusal)
        return false
    }
    if (scope != null && scope !in granted!!.split(' ')) {
        respondJson(HttpStatusCode.Forbidden, HmrcError("INVALID_SCOPE", "The access token does not have the scope $scope"))
        return false
    }
    return true
}

internal suspend fun ApplicationCall.badRequest(code: String, message: String) = respondJson(HttpStatusCode.BadRequest, HmrcError(code, message))

/** A first name from [firsts] with [last] that [used] does not hold yet; past the list, a numbered surname. */
private fun unusedName(used: List<String>, firsts: List<String>, last: String): Pair<String, String> =
    firsts.shuffled(random).map { it to last }.firstOrNull { "${it.first} ${it.second}" !in used }
        ?: (firsts[random.nextInt(firsts.size)] to "$last${used.size + 1}")

fun Routing.bridgeRoutes(state: StubState) = route("/mtd") {
    val hmrc = state.hmrc

    post("/create-test-user/individuals") {
        if (!call.admitted(state, "1.0", null)) return@post
        val services = call.receive<TestUserRequest>().serviceNames
        val known = setOf("national-insurance", "self-assessment", "mtd-income-tax", "mtd-vat", "customs-services", "goods-vehicle-movements", "import-control-system")
        services.firstOrNull { it !in known }?.let { return@post call.badRequest("SERVICE_NAME_INVALID", "Unknown service name $it") }
        val has = { name: String -> name in services }
        val userId = digits(12)
        // A name not given to another test user here (the program keeps accounts and clients by name).
        val (first, last) = unusedName(hmrc.testUsers.values.map { it.userFullName }, listOf("Ida", "Tom", "Rhea", "Owen", "Mia", "Sam", "Lena", "Raj"), "Testperson")
        val user = TestIndividual(
            userId = userId, password = state.newToken().take(12), userFullName = "$first $last",
            emailAddress = "$first.$last.$userId@example.com".lowercase(),
            individualDetails = IndividualDetails(first, last, "1980-0${1 + random.nextInt(9)}-1${random.nextInt(10)}",
                Address("${1 + random.nextInt(99)} Test Street", "Testtown", "TS${1 + random.nextInt(9)} ${random.nextInt(10)}${letter("ABDEFGHJLNPQRSTUWXYZ")}${letter("ABDEFGHJLNPQRSTUWXYZ")}")),
            saUtr = if (has("self-assessment") || has("mtd-income-tax")) digits(10) else null,
            nino = if (has("national-insurance") || has("mtd-income-tax") || has("self-assessment")) newNino() else null,
            mtdItId = if (has("mtd-income-tax")) "X${letter("ABCDEFGHJKLMNPRSTWXYZ")}IT000${digits(8)}" else null,
            vrn = if (has("mtd-vat")) newVrn() else null,
            vatRegistrationDate = if (has("mtd-vat")) LocalDate.now().minusYears(2).toString() else null,
            groupIdentifier = state.newToken().take(16),
        )
        hmrc.testUsers[userId] = user
        call.respondJson(HttpStatusCode.Created, user)
    }
    post("/create-test-user/agents") {
        if (!call.admitted(state, "1.0", null)) return@post
        val services = call.receive<TestUserRequest>().serviceNames
        if ("agent-services" !in services) return@post call.badRequest("SERVICE_NAME_INVALID", "An agent needs the service agent-services")
        val userId = digits(12)
        val (first, last) = unusedName(hmrc.testAgents.values.map { it.userFullName }, listOf("Ada", "Ben", "Cleo", "Dev"), "Testagent")
        val agent = TestAgentUser(userId, state.newToken().take(12), "$first $last", "$first.$last.$userId@example.com".lowercase(),
            "${letter("ABCDEFGHJKLMNPRSTWXYZ")}ARN${digits(7)}", state.newToken().take(16))
        hmrc.testAgents[userId] = agent
        call.respondJson(HttpStatusCode.Created, agent)
    }
    post("/individuals/self-assessment-test-support/business/{nino}") {
        if (!call.admitted(state, "1.0", "write:self-assessment")) return@post
        val nino = call.parameters["nino"]!!.uppercase()
        if (!ninoRegex.matches(nino)) return@post call.badRequest("FORMAT_NINO", "The provided NINO is invalid")
        val business = call.receive<TestBusiness>()
        if (business.typeOfBusiness !in setOf("self-employment", "uk-property", "foreign-property"))
            return@post call.badRequest("FORMAT_TYPE_OF_BUSINESS", "The typeOfBusiness must be self-employment, uk-property or foreign-property")
        if (business.typeOfBusiness == "self-employment" && business.tradingName.isNullOrBlank())
            return@post call.badRequest("RULE_TRADING_NAME_MISSING", "A self-employment needs a tradingName")
        val id = "X${letter("ABCDEFGHJKLMNPRSTWXYZ")}IS${digits(11)}"
        hmrc.businesses.getOrPut(nino) { mutableListOf() }.add(CreatedBusiness(id, business))
        call.respondJson(HttpStatusCode.Created, BusinessId(id))
    }
    post("/individuals/self-assessment-test-support/itsa-status/{nino}/{taxYear}") {
        if (!call.admitted(state, "1.0", "write:self-assessment")) return@post
        val nino = call.parameters["nino"]!!.uppercase()
        val taxYear = call.parameters["taxYear"]!!
        if (!ninoRegex.matches(nino)) return@post call.badRequest("FORMAT_NINO", "The provided NINO is invalid")
        if (!validTaxYear(taxYear)) return@post call.badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid")
        val details = call.receive<ItsaStatusAmendment>().itsaStatusDetails
        if (details.isEmpty()) return@post call.badRequest("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        details.firstOrNull { it.status !in itsaStatusValues }?.let { return@post call.badRequest("FORMAT_STATUS", "Unknown status ${it.status}") }
        if (details.any { it.submittedOn.isBlank() }) return@post call.badRequest("FORMAT_SUBMITTED_ON", "The submittedOn timestamp is invalid")
        hmrc.itsaStatuses.merge(nino to taxYear, details) { old, new -> old + new }
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    get("/individuals/person/itsa-status/{nino}/{taxYear}") {
        if (!call.admitted(state, "2.0", "read:self-assessment")) return@get
        val nino = call.parameters["nino"]!!.uppercase()
        val taxYear = call.parameters["taxYear"]!!
        if (!ninoRegex.matches(nino)) return@get call.badRequest("FORMAT_NINO", "The provided NINO is invalid")
        if (!validTaxYear(taxYear)) return@get call.badRequest("FORMAT_TAX_YEAR", "The provided tax year is invalid")
        val futureYears = call.request.queryParameters["futureYears"] == "true"
        val history = call.request.queryParameters["history"] == "true"
        val years = hmrc.itsaStatuses.keys.filter { it.first == nino && (it.second == taxYear || (futureYears && it.second > taxYear)) }
            .map { it.second }.sorted()
        if (years.isEmpty()) return@get call.respondJson(HttpStatusCode.NotFound, HmrcError("MATCHING_RESOURCE_NOT_FOUND", "Matching resource not found"))
        call.respondJson(HttpStatusCode.OK, ItsaStatuses(years.map { year ->
            val details = hmrc.itsaStatuses[nino to year]!!.sortedByDescending { it.submittedOn }
            ItsaStatusElement(year, if (history) details else details.take(1))
        }))
    }
    get("/test/fraud-prevention-headers/validate") {
        if (!call.admitted(state, "1.0", null)) return@get
        call.respondJson(HttpStatusCode.OK, validateFraudHeaders(call.request.headers.entries().associate { it.key.lowercase() to it.value.first() }))
    }
    // The APIs of each area, each in its own file (one line each).
    incomeTaxRoutes(state)
    businessRoutes(state)
    vatRoutes(state)
    agentRoutes(state)
    finalReturnRoutes(state)
    selfAssessmentAccountRoutes(state)
    finalReturnItemRoutes(state)
    employmentRoutes(state)

    // Any other HMRC API: the token is checked with the scope the API family needs; nothing is held.
    route("{...}") {
        handle {
            val p = call.request.path()
            val scope = when {
                "/agents/" in p -> "read:sent-invitations"
                "/organisations/vat/" in p -> "read:vat"
                else -> "read:self-assessment"
            }
            val version = call.request.header("Accept")?.removePrefix("application/vnd.hmrc.")?.removeSuffix("+json") ?: "1.0"
            if (!call.admitted(state, version, scope)) return@handle
            // In this stub, every such call that passes the checks gets 404
            // MATCHING_RESOURCE_NOT_FOUND, whatever the path or body. The real HMRC APIs answer
            // each path with their own data, validation errors or status codes.
            call.respondJson(HttpStatusCode.NotFound, HmrcError("MATCHING_RESOURCE_NOT_FOUND", "Matching resource not found"))
        }
    }
}

private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

/** Key=value pairs joined by '&', every key and value present. */
private fun pairs(value: String): Map<String, String>? =
    value.split('&').map { it.split('=', limit = 2) }.takeIf { all -> all.all { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() } }
        ?.associate { decode(it[0]) to decode(it[1]) }

private fun isIp(s: String) = s.isNotBlank() && s.all { it.isLetterOrDigit() || it == '.' || it == ':' } &&
    runCatching { InetAddress.getByName(s) }.isSuccess

/**
 * HMRC's rules for the desktop app direct connection method (specification 3.3): which headers are
 * required, their formats, and those that this method must not send.
 */
fun validateFraudHeaders(h: Map<String, String>): HeaderValidation {
    val errors = mutableListOf<HeaderIssue>()
    val warnings = mutableListOf<HeaderIssue>()
    fun invalid(name: String, message: String) = errors.add(HeaderIssue("INVALID_HEADER", message, listOf(name)))
    val method = h["gov-client-connection-method"]
    // Any connection method other than DESKTOP_APP_DIRECT is reported invalid in this stub, and
    // the headers are then still checked against the desktop-direct rules below. HMRC's real
    // validation API checks the headers against the rules of whichever supported connection method
    // the request declares.
    if (method != null && method != "DESKTOP_APP_DIRECT") invalid("gov-client-connection-method", "This stand-in validates DESKTOP_APP_DIRECT only")
    val rules: Map<String, (String) -> String?> = mapOf(
        "gov-client-connection-method" to { _ -> null },
        "gov-client-device-id" to { v ->
            if (!Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(v))
                warnings.add(HeaderIssue("POTENTIALLY_INVALID_HEADER", "Value should be a UUID", listOf("gov-client-device-id")))
            null
        },
        "gov-client-user-ids" to { v -> if (pairs(v)?.containsKey("os") == true) null else "Expected key=value pairs including os=<user name>" },
        "gov-client-timezone" to { v -> if (Regex("^UTC[+-]\\d{2}:\\d{2}$").matches(v)) null else "Expected UTC±hh:mm" },
        "gov-client-local-ips" to { v -> if (v.split(',').all { isIp(decode(it)) }) null else "Expected a comma-separated list of percent-encoded IP addresses" },
        "gov-client-local-ips-timestamp" to { v ->
            if (Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$").matches(v)) null else "Expected yyyy-MM-ddThh:mm:ss.sssZ"
        },
        "gov-client-mac-addresses" to { v ->
            if (v.split(',').all { Regex("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$").matches(decode(it)) }) null
            else "Expected a comma-separated list of percent-encoded MAC addresses"
        },
        "gov-client-screens" to { v ->
            val keys = setOf("width", "height", "scaling-factor", "colour-depth")
            if (v.split(',').all { screen -> pairs(screen)?.let { it.keys == keys && it.values.all { n -> n.toDoubleOrNull() != null } } == true }) null
            else "Expected width, height, scaling-factor and colour-depth for each screen"
        },
        "gov-client-window-size" to { v ->
            if (pairs(v)?.let { it.keys == setOf("width", "height") && it.values.all { n -> n.toIntOrNull() != null } } == true) null
            else "Expected width=<n>&height=<n>"
        },
        "gov-client-user-agent" to { v ->
            if (pairs(v)?.keys == setOf("os-family", "os-version", "device-manufacturer", "device-model")) null
            else "Expected os-family, os-version, device-manufacturer and device-model"
        },
        "gov-vendor-version" to { v -> if (pairs(v) != null) null else "Expected <software>=<version> pairs" },
        "gov-vendor-license-ids" to { v -> if (pairs(v) != null) null else "Expected <software>=<hashed licence> pairs" },
        "gov-vendor-product-name" to { v -> if (v.isNotBlank()) null else "Expected the percent-encoded product name" },
    )
    for ((name, rule) in rules) {
        val value = h[name]
        when {
            value == null -> errors.add(HeaderIssue("MISSING_HEADER", "Header required for DESKTOP_APP_DIRECT", listOf(name)))
            value.isBlank() -> errors.add(HeaderIssue("EMPTY_HEADER", "Header is empty", listOf(name)))
            else -> rule(value)?.let { invalid(name, it) }
        }
    }
    h["gov-client-multi-factor"]?.let { v ->
        val ok = v.split(',').all { f ->
            pairs(f)?.let { it["type"] in setOf("TOTP", "AUTH_CODE", "OTHER") && it.containsKey("timestamp") && it.containsKey("unique-reference") } == true
        }
        if (!ok) invalid("gov-client-multi-factor", "Expected type, timestamp and unique-reference for each factor")
    }
    val notForMethod = listOf("gov-client-public-ip", "gov-client-public-ip-timestamp", "gov-client-public-port", "gov-vendor-public-ip",
        "gov-vendor-forwarded", "gov-client-browser-js-user-agent", "gov-client-browser-do-not-track", "gov-client-browser-plugins")
        .filter { it in h }
    if (notForMethod.isNotEmpty()) warnings.add(HeaderIssue("POTENTIALLY_INVALID_HEADER", "Not expected for DESKTOP_APP_DIRECT", notForMethod))
    val code = when {
        errors.isNotEmpty() -> "INVALID_HEADERS"
        warnings.isNotEmpty() -> "POTENTIALLY_INVALID_HEADERS"
        else -> "VALID_HEADERS"
    }
    val message = when (code) {
        "VALID_HEADERS" -> "All headers appear to be valid"
        "INVALID_HEADERS" -> "At least 1 header is invalid"
        else -> "At least 1 header is potentially invalid"
    }
    return HeaderValidation("3.3", code, message, errors.ifEmpty { null }, warnings.ifEmpty { null })
}
