/*
 * Maps each end-of-year return section to an HMRC individual-data endpoint and reads, sends or
 * deletes that section's JSON through HmrcApi.call, alongside the savings-account, CIS deduction
 * and state benefit calls whose bodies need their own shapes. A section call looks up its
 * FinalReturnEndpoint, fills the NINO and tax year into the path and parses HMRC's answer as the
 * endpoint's readStruct with DataStructSerializer. saveReturnSection chooses between amend and
 * delete by whether the data holds figures. Several reads pass through orNullIfNotFound, so a 404
 * becomes null or an empty value, while every other failure stays in the Result.
 */
package unnamed

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefit
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefits
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * The end-of-year sections in HMRC's individual-data APIs: the path (nino and tax year filled in),
 * the Accept version and the schema (SchemaDefinitions) of the body that is sent and of the one returned (the same
 * unless HMRC's read wraps it).
 */
class FinalReturnEndpoint(val path: String, val version: String, val struct: String, val readStruct: String = struct) {
    /**
     * Each placeholder is replaced wherever it occurs, with the values inserted as given; for
     * example "individuals/disclosures/{nino}/{taxYear}" with nino "N" and taxYear "T" gives
     * "individuals/disclosures/N/T".
     */
    fun at(nino: String, taxYear: String) = path.replace("{nino}", nino).replace("{taxYear}", taxYear)
}

/**
 * Keyed by ReturnSection; a section absent here only fails when endpoint() is called. Only the
 * non-PPD residential disposals entry has a readStruct that differs from its struct, so its GET
 * answer is parsed with the Response schema while its PUT body uses the plain one. The
 * override-PPD entry uses the same base path with "/ppd" appended.
 */
val finalReturnEndpoints: Map<ReturnSection, FinalReturnEndpoint> = mapOf(
    ReturnSection.EMPLOYMENT_EXPENSES to FinalReturnEndpoint("individuals/expenses/employments/{nino}/{taxYear}", "3.0", "EmploymentExpenses"),
    ReturnSection.OTHER_EXPENSES to FinalReturnEndpoint("individuals/expenses/other/{nino}/{taxYear}", "3.0", "OtherExpensesClaims"),
    ReturnSection.UK_DIVIDENDS to FinalReturnEndpoint("individuals/dividends-income/uk/{nino}/{taxYear}", "2.0", "UkDividendsIncome"),
    ReturnSection.FOREIGN_DIVIDENDS to FinalReturnEndpoint("individuals/dividends-income/{nino}/{taxYear}", "2.0", "ForeignDividendsIncome"),
    ReturnSection.SAVINGS_INCOME to FinalReturnEndpoint("individuals/savings-income/other/{nino}/{taxYear}", "2.0", "OtherSavings"),
    ReturnSection.FOREIGN_INCOME to FinalReturnEndpoint("individuals/foreign-income/{nino}/{taxYear}", "2.0", "ForeignIncome"),
    ReturnSection.FOREIGN_PENSION_INCOME to FinalReturnEndpoint("individuals/pensions-income/{nino}/{taxYear}", "2.0", "ForeignPensionIncome"),
    ReturnSection.INSURANCE_POLICIES_INCOME to FinalReturnEndpoint("individuals/insurance-policies-income/{nino}/{taxYear}", "2.0", "InsurancePoliciesIncome"),
    ReturnSection.OTHER_INCOME to FinalReturnEndpoint("individuals/other-income/{nino}/{taxYear}", "2.0", "OtherIncome"),
    ReturnSection.OTHER_DEDUCTIONS to FinalReturnEndpoint("individuals/deductions/other/{nino}/{taxYear}", "2.0", "OtherDeductions"),
    ReturnSection.PENSION_CHARGES to FinalReturnEndpoint("individuals/charges/pensions/{nino}/{taxYear}", "3.0", "PensionCharges"),
    ReturnSection.HIGH_INCOME_CHILD_BENEFIT to FinalReturnEndpoint("individuals/charges/high-income-child-benefit/{nino}/{taxYear}", "3.0", "HighIncomeChildBenefit"),
    ReturnSection.WINTER_FUEL_PAYMENT to FinalReturnEndpoint("individuals/charges/winter-fuel-payment/{nino}/{taxYear}", "3.0", "WinterFuelPaymentCharges"),
    ReturnSection.PENSION_RELIEFS to FinalReturnEndpoint("individuals/reliefs/pensions/{nino}/{taxYear}", "2.0", "PensionReliefs"),
    ReturnSection.CHARITABLE_GIVING to FinalReturnEndpoint("individuals/reliefs/charitable-giving/{nino}/{taxYear}", "2.0", "CharitableGiving"),
    ReturnSection.INVESTMENT_RELIEFS to FinalReturnEndpoint("individuals/reliefs/investment/{nino}/{taxYear}", "2.0", "InvestmentReliefs"),
    ReturnSection.OTHER_RELIEFS to FinalReturnEndpoint("individuals/reliefs/other/{nino}/{taxYear}", "2.0", "OtherReliefs"),
    ReturnSection.FOREIGN_RELIEFS to FinalReturnEndpoint("individuals/reliefs/foreign/{nino}/{taxYear}", "2.0", "ForeignReliefs"),
    ReturnSection.DISCLOSURES to FinalReturnEndpoint("individuals/disclosures/{nino}/{taxYear}", "2.0", "Disclosures"),
    ReturnSection.OTHER_CAPITAL_GAINS to FinalReturnEndpoint("individuals/disposals-income/other-gains/{nino}/{taxYear}", "2.0", "OtherCapitalGains"),
    ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD to
        FinalReturnEndpoint("individuals/disposals-income/residential-property/{nino}/{taxYear}", "2.0", "ResidentialPropertyDisposalsNonPPD",
            "ResidentialPropertyDisposalsNonPPDResponse"),
    ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD to
        FinalReturnEndpoint("individuals/disposals-income/residential-property/{nino}/{taxYear}/ppd", "2.0", "ResidentialPropertyDisposalsOverridePPD"),
    ReturnSection.PARTNERSHIP_INCOME to FinalReturnEndpoint("individuals/partnership-income/{nino}/{taxYear}", "1.0", "PartnershipIncome"),
)

/**
 * error() throws instead of returning a failed Result, and the section functions call this before
 * HmrcApi.call, so an unmapped section throws out of them.
 */
private fun endpoint(section: ReturnSection) = finalReturnEndpoints[section] ?: error("No HMRC endpoint for section $section")

/**
 * Only the HTTP status is compared; any other status, or an exception that is not an
 * HmrcApiException, does not count as not found.
 */
private fun HmrcApiException.isNotFound() = status == HttpStatusCode.NotFound

/** A 404 (HMRC holds nothing) reads as null. */
private fun <T> Result<T>.orNullIfNotFound(): Result<T?> =
    recoverCatching { if ((it as? HmrcApiException)?.isNotFound() == true) null else throw it }

/** Retrieve: HMRC's copy of [section] for [nino] and [taxYear], null when it holds none. */
suspend fun HmrcApi.getReturnSection(nino: String, taxYear: String, section: ReturnSection): Result<DataStruct?> {
    // The lookup runs first, so an unmapped section throws before any request is made.
    val api = endpoint(section)
    // Parsing runs only on a successful answer. A 404 failure skips the map and becomes
    // success(null), while a parse failure on a 200 body is rethrown by orNullIfNotFound and stays
    // a failure.
    return call(false, HttpMethod.Get, api.at(nino, taxYear), api.version).map { DataStructSerializer.parseStruct(it.bodyText, api.readStruct) }
        .orNullIfNotFound()
}

/** Create and amend: sends [data] as the section's JSON body. */
suspend fun HmrcApi.amendReturnSection(nino: String, taxYear: String, section: ReturnSection, data: DataStruct): Result<PostResult> {
    // amendReturnSection sends whatever it is given; the check that the data holds figures is made
    // by saveReturnSection.
    val api = endpoint(section)
    // The whole DataStruct, encoded by DataStructSerializer, is the request body, and HMRC's
    // PostResult is passed back without further mapping.
    return call(false, HttpMethod.Put, api.at(nino, taxYear), api.version, body = json.encodeToString(DataStructSerializer, data))
}

/** Delete: HMRC's copy of [section]; nothing held counts as done. */
suspend fun HmrcApi.deleteReturnSection(nino: String, taxYear: String, section: ReturnSection): Result<Unit> {
    // A missing section throws here, as in the other section calls.
    val api = endpoint(section)
    // The first map drops the PostResult, orNullIfNotFound turns a 404 into success(null) of type
    // Unit?, and the last map makes it Unit again, so deleting a section HMRC does not hold
    // succeeds just like a real delete.
    return call(false, HttpMethod.Delete, api.at(nino, taxYear), api.version).map { }.orNullIfNotFound().map { }
}

/** Sends [data] when it holds figures, else deletes HMRC's copy (the file has none). */
suspend fun HmrcApi.saveReturnSection(nino: String, taxYear: String, section: ReturnSection, data: DataStruct?): Result<String> =
    if (data != null && data.hasData()) amendReturnSection(nino, taxYear, section, data).map { it.correlationId }
    else deleteReturnSection(nino, taxYear, section).map { "deleted" }

/** Individuals Disclosures API, Create Marriage Allowance Claim (no tax year: it applies from the current one). */
suspend fun HmrcApi.createMarriageAllowance(nino: String, data: DataStruct): Result<PostResult> =
    call(false, HttpMethod.Post, "individuals/disclosures/marriage-allowance/$nino", "2.0", body = json.encodeToString(DataStructSerializer, data))

/**
 * Used for both the list entries and the add answer; addUkSavingsAccount reads only
 * savingsAccountId, so accountName defaults to null when it is absent.
 */
@Serializable
data class SavingsAccountRef(val savingsAccountId: String, val accountName: String? = null)

/**
 * The default lets an answer without a savingsAccounts field decode as an empty list; a 404 is
 * turned into an empty list separately in listUkSavingsAccounts.
 */
@Serializable
private data class SavingsAccountList(val savingsAccounts: List<SavingsAccountRef> = emptyList())

/**
 * The body for adding an account carries only the account name.
 */
@Serializable
private data class NewSavingsAccount(val accountName: String)

/** Individuals Savings Income API: the UK savings accounts HMRC knows for [nino]. */
suspend fun HmrcApi.listUkSavingsAccounts(nino: String): Result<List<SavingsAccountRef>> =
    call(false, HttpMethod.Get, "individuals/savings-income/uk-accounts/$nino", "2.0")
        .map { json.decodeFromString(SavingsAccountList.serializer(), it.bodyText).savingsAccounts }
        .orNullIfNotFound().map { it ?: emptyList() }

/** Individuals Savings Income API: adds a UK savings account; gives its savingsAccountId. */
suspend fun HmrcApi.addUkSavingsAccount(nino: String, accountName: String): Result<String> =
    call(false, HttpMethod.Post, "individuals/savings-income/uk-accounts/$nino", "2.0",
        body = json.encodeToString(NewSavingsAccount.serializer(), NewSavingsAccount(accountName)))
        .map { json.decodeFromString(SavingsAccountRef.serializer(), it.bodyText).savingsAccountId }

/** The annual summary (taxedUkInterest, untaxedUkInterest) of one UK savings account, null when none. */
suspend fun HmrcApi.getUkSavingsAnnualSummary(nino: String, taxYear: String, savingsAccountId: String): Result<JsonObject?> =
    call(false, HttpMethod.Get, "individuals/savings-income/uk-accounts/$nino/$taxYear/$savingsAccountId", "2.0")
        .map { Json.parseToJsonElement(it.bodyText).jsonObject }.orNullIfNotFound()

/**
 * Unlike the GET above, this call does not pass through orNullIfNotFound, so a 404 stays a
 * failure.
 */
suspend fun HmrcApi.amendUkSavingsAnnualSummary(nino: String, taxYear: String, savingsAccountId: String, summary: JsonObject): Result<PostResult> =
    call(false, HttpMethod.Put, "individuals/savings-income/uk-accounts/$nino/$taxYear/$savingsAccountId", "2.0", body = summary.toString())

/** CIS Deductions API, Retrieve: the current position of [taxYear] (contractor's and customer's), empty when none. */
suspend fun HmrcApi.getCisDeductions(nino: String, taxYear: String): Result<CisDeductions> =
    call(false, HttpMethod.Get, "individuals/deductions/cis/$nino/current-position/$taxYear/all", "3.0")
        .map { CisDeductions(DataStructSerializer.parseStruct(it.bodyText, "CISResponse")) }
        .orNullIfNotFound().map { it ?: CisDeductions() }

/** CIS Deductions API, Create: one contractor's deductions ([entry]: fromDate, toDate, contractorName, employerRef, periodData); gives the submissionId. */
suspend fun HmrcApi.createCisDeductions(nino: String, entry: DataStruct): Result<String> =
    call(false, HttpMethod.Post, "individuals/deductions/cis/$nino/amendments", "3.0", body = json.encodeToString(DataStructSerializer, entry))
        .map { json.parseToJsonElement(it.bodyText).jsonObject["submissionId"].toString().trim('"') }

/** CIS Deductions API, Amend: the periods of the customer's submission [submissionId]. */
suspend fun HmrcApi.amendCisDeductions(nino: String, submissionId: String, entry: DataStruct): Result<PostResult> {
    // The entry is encoded to JSON and only its periodData is kept; fromDate, toDate,
    // contractorName and employerRef are not sent on amend.
    val periods = json.parseToJsonElement(json.encodeToString(DataStructSerializer, entry)).jsonObject["periodData"]
    // If the entry has no periodData field, the body carries an empty periodData array.
    return call(false, HttpMethod.Put, "individuals/deductions/cis/$nino/amendments/$submissionId", "3.0",
        body = JsonObject(mapOf("periodData" to (periods ?: kotlinx.serialization.json.JsonArray(emptyList())))).toString())
}

/**
 * The tax year goes in the query string written into the path. A 404 is not mapped here, unlike
 * deleteReturnSection, so deleting an unknown submission returns a failure.
 */
suspend fun HmrcApi.deleteCisDeductions(nino: String, taxYear: String, submissionId: String): Result<Unit> =
    call(false, HttpMethod.Delete, "individuals/deductions/cis/$nino/amendments/$submissionId?taxYear=$taxYear", "3.0").map { }

/**
 * listOfNotNull drops the null parts: ("N", "T") gives "individuals/state-benefits/N/T", and ("N",
 * "T", "B", "amounts") gives "individuals/state-benefits/N/T/B/amounts".
 */
private fun stateBenefitsPath(nino: String, taxYear: String, benefitId: String? = null, action: String? = null) =
    listOfNotNull("individuals/state-benefits/$nino/$taxYear", benefitId, action).joinToString("/")

/**
 * Individuals State Benefits API, List: HMRC's and the customer's benefits, which HMRC groups by type
 * (incapacityBenefits, statePension, ...), as flat lists each benefit carrying its benefitType.
 */
suspend fun HmrcApi.listStateBenefits(nino: String, taxYear: String): Result<StateBenefits> =
    call(false, HttpMethod.Get, stateBenefitsPath(nino, taxYear), "1.0").map { answer ->
        val groups = json.parseToJsonElement(answer.bodyText).jsonObject
        // Each key inside the group names a benefit type. A plural key loses its trailing "s"
        // ("incapacityBenefits" becomes "incapacityBenefit"), keys without one keep their name
        // ("statePension"), and "otherStateBenefits" is kept whole. A group missing from the
        // answer yields null, not an empty list.
        fun flatten(name: String) = groups[name]?.jsonObject?.flatMap { (key, value) ->
            val type = if (key.endsWith("s") && key != "otherStateBenefits") key.dropLast(1) else key
            // A type whose value is a single object rather than an array is wrapped in a
            // one-element list, so both shapes decode the same way.
            val items = value as? kotlinx.serialization.json.JsonArray ?: listOf(value)
            // benefitType is added after the item's own fields, so it overrides any benefitType
            // the item already carries.
            items.map { json.decodeFromJsonElement(StateBenefit.serializer(), JsonObject(it.jsonObject + ("benefitType" to JsonPrimitive(type)))) }
        }
        // HMRC's benefits come first, then the customer-added ones; a 404 on the list is turned
        // into an empty StateBenefits() by the lines after this.
        StateBenefits(flatten("stateBenefits"), flatten("customerAddedStateBenefits"))
    }.orNullIfNotFound().map { it ?: StateBenefits() }

/** Create: a customer-added benefit; gives its benefitId. */
suspend fun HmrcApi.createStateBenefit(nino: String, taxYear: String, benefitType: String, startDate: String, endDate: String?): Result<String> =
    call(false, HttpMethod.Post, stateBenefitsPath(nino, taxYear), "1.0", body = buildJsonObject {
        // endDate is left out of the body when it is null, not sent as a JSON null.
        put("benefitType", benefitType); put("startDate", startDate); endDate?.let { put("endDate", it) }
    }.toString()).map { json.parseToJsonElement(it.bodyText).jsonObject["benefitId"].toString().trim('"') }

/**
 * The amend body holds only the dates; amounts go through amendStateBenefitAmounts to the
 * "amounts" sub-path.
 */
suspend fun HmrcApi.amendStateBenefit(nino: String, taxYear: String, benefitId: String, startDate: String, endDate: String?) =
    call(false, HttpMethod.Put, stateBenefitsPath(nino, taxYear, benefitId), "1.0",
        body = buildJsonObject { put("startDate", startDate); endDate?.let { put("endDate", it) } }.toString())

/**
 * amount is written as a JSON number, and taxPaid is left out when it is null.
 */
suspend fun HmrcApi.amendStateBenefitAmounts(nino: String, taxYear: String, benefitId: String, amount: Double, taxPaid: Double?) =
    call(false, HttpMethod.Put, stateBenefitsPath(nino, taxYear, benefitId, "amounts"), "1.0",
        body = buildJsonObject { put("amount", amount); taxPaid?.let { put("taxPaid", it) } }.toString())

/** Delete ([action] null), delete amounts ("amounts"), ignore or unignore (POST "ignore"/"unignore") of one benefit. */
suspend fun HmrcApi.changeStateBenefit(nino: String, taxYear: String, benefitId: String, action: String?): Result<PostResult> =
    call(false, if (action == "ignore" || action == "unignore") HttpMethod.Post else HttpMethod.Delete,
        stateBenefitsPath(nino, taxYear, benefitId, action), "1.0")
