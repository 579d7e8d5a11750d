package unnamed

import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.BusinessList
import uk.co.norviria.pcmtd.data.FinalDeclarationObligations
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcmtd.data.LateAccountingDateRule
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import uk.co.norviria.pcmtd.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.pcmtd.data.source.DataStruct

// The business tabs' HMRC calls: Business Details, Obligations, Self-Employment Business, Property Business,
// Business Source Adjustable Summary and Individual Losses APIs.

private const val BUSINESS_DETAILS = "2.0"
private const val OBLIGATIONS = "3.0"
private const val SELF_EMPLOYMENT = "5.0"
private const val PROPERTY = "6.0"
private const val BSAS = "7.0"
private const val BISS = "3.0"
private const val LOSSES = "5.0"

private fun details(nino: String) = "individuals/business/details/$nino"
private fun selfEmployment(nino: String, businessId: String) = "individuals/business/self-employment/$nino/$businessId"
private fun property(kind: String, nino: String, businessId: String) = "individuals/business/property/$kind/$nino/$businessId"
private fun bsas(nino: String) = "individuals/self-assessment/adjustable-summary/$nino"
private fun losses(nino: String) = "individuals/losses/$nino"

private suspend fun HmrcApi.body(method: HttpMethod, path: String, version: String, struct: DataStruct?, testScenario: String? = null) =
    call(false, method, path, version, testScenario, struct?.let { json.encodeToString(DataStructSerializer, it) })

private fun Result<PostResult>.struct(name: String): Result<DataStruct> = map { DataStructSerializer.parseStruct(it.bodyText, name) }

/** A submission's reference for the user: HMRC's correlation id. */
private fun Result<PostResult>.reference(): Result<String> = map { it.correlationId }

// ---- Business Details API ----

/** List All Businesses. */
suspend fun HmrcApi.listBusinesses(nino: String, testScenario: String? = null): Result<BusinessList> =
    call(false, HttpMethod.Get, "${details(nino)}/list", BUSINESS_DETAILS, testScenario)
        .map { json.decodeFromString(BusinessList.serializer(), it.bodyText) }

/** Retrieve Business Details. */
suspend fun HmrcApi.fetchBusinessDetail(nino: String, businessId: String, testScenario: String? = null): Result<BusinessDetail> =
    call(false, HttpMethod.Get, "${details(nino)}/$businessId", BUSINESS_DETAILS, testScenario)
        .map { json.decodeFromString(BusinessDetail.serializer(), it.bodyText) }

@Serializable
private data class QuarterlyPeriodTypeBody(val quarterlyPeriodType: String)

/** Create or Update Quarterly Period Type (standard or calendar) for [taxYear]. */
suspend fun HmrcApi.updateQuarterlyPeriodType(nino: String, businessId: String, taxYear: String, basis: ReportingBasis): Result<String> =
    call(false, HttpMethod.Put, "${details(nino)}/$businessId/$taxYear", BUSINESS_DETAILS,
        body = json.encodeToString(QuarterlyPeriodTypeBody.serializer(), QuarterlyPeriodTypeBody(basis.value.lowercase()))).reference()

@Serializable
data class AccountingTypeBody(val accountingType: String)

/** Retrieve Accounting Type (CASH or ACCRUAL). */
suspend fun HmrcApi.fetchAccountingType(nino: String, businessId: String, taxYear: String): Result<String> =
    call(false, HttpMethod.Get, "${details(nino)}/$businessId/$taxYear/accounting-type", BUSINESS_DETAILS)
        .map { json.decodeFromString(AccountingTypeBody.serializer(), it.bodyText).accountingType }

/** Update Accounting Type. */
suspend fun HmrcApi.updateAccountingType(nino: String, businessId: String, taxYear: String, accountingType: String): Result<String> =
    call(false, HttpMethod.Put, "${details(nino)}/$businessId/$taxYear/accounting-type", BUSINESS_DETAILS,
        body = json.encodeToString(AccountingTypeBody.serializer(), AccountingTypeBody(accountingType))).reference()

/** Retrieve Periods of Account. */
suspend fun HmrcApi.fetchPeriodsOfAccount(nino: String, businessId: String, taxYear: String): Result<PeriodsOfAccount> =
    call(false, HttpMethod.Get, "${details(nino)}/$businessId/$taxYear/periods-of-account", BUSINESS_DETAILS)
        .map { json.decodeFromString(PeriodsOfAccount.serializer(), it.bodyText) }

/** Create or Update Periods of Account. */
suspend fun HmrcApi.updatePeriodsOfAccount(nino: String, businessId: String, taxYear: String, periods: PeriodsOfAccount): Result<String> =
    call(false, HttpMethod.Put, "${details(nino)}/$businessId/$taxYear/periods-of-account", BUSINESS_DETAILS,
        body = json.encodeToString(PeriodsOfAccount.serializer(), periods.copy(submittedOn = null))).reference()

/** Retrieve Late Accounting Date Rule. */
suspend fun HmrcApi.fetchLateAccountingDateRule(nino: String, businessId: String, taxYear: String): Result<LateAccountingDateRule> =
    call(false, HttpMethod.Get, "${details(nino)}/$businessId/$taxYear/late-accounting-date-rule", BUSINESS_DETAILS)
        .map { json.decodeFromString(LateAccountingDateRule.serializer(), it.bodyText) }

/** Disapply the Late Accounting Date Rule ([disapply] true), or withdraw the disapplication. */
suspend fun HmrcApi.updateLateAccountingDateRule(nino: String, businessId: String, taxYear: String, disapply: Boolean): Result<String> =
    call(false, if (disapply) HttpMethod.Put else HttpMethod.Delete,
        "${details(nino)}/$businessId/$taxYear/late-accounting-date-rule/disapply", BUSINESS_DETAILS).reference()

// ---- Obligations API ----

/** Retrieve Income Tax (Self Assessment) Income and Expenditure Obligations, of one business when given. */
suspend fun HmrcApi.fetchObligations(
    nino: String, fromDate: String? = null, toDate: String? = null, typeOfBusiness: String? = null, businessId: String? = null,
    status: String? = null, testScenario: String? = null,
): Result<IncomeAndExpenditureObligations> =
    call(false, HttpMethod.Get, "obligations/details/$nino/income-and-expenditure", OBLIGATIONS, testScenario) {
        typeOfBusiness?.let { parameter("typeOfBusiness", it) }
        businessId?.let { parameter("businessId", it) }
        fromDate?.let { parameter("fromDate", it) }
        toDate?.let { parameter("toDate", it) }
        status?.let { parameter("status", it) }
    }.map { json.decodeFromString(IncomeAndExpenditureObligations.serializer(), it.bodyText) }

/** Retrieve Final Declaration Obligations of [taxYear]. */
suspend fun HmrcApi.fetchFinalObligations(nino: String, taxYear: String, status: String? = null, testScenario: String? = null): Result<FinalDeclarationObligations> =
    call(false, HttpMethod.Get, "obligations/details/$nino/final-declaration", OBLIGATIONS, testScenario) {
        parameter("taxYear", taxYear)
        status?.let { parameter("status", it) }
    }.map { json.decodeFromString(FinalDeclarationObligations.serializer(), it.bodyText) }

// ---- Quarterly (cumulative) period summaries ----

/** Self-Employment: Create or Amend a Cumulative Period Summary. */
suspend fun HmrcApi.submitSelfEmploymentCumulative(nino: String, businessId: String, taxYear: String, period: SelfEmploymentPeriod): Result<String> =
    body(HttpMethod.Put, "${selfEmployment(nino, businessId)}/cumulative/$taxYear", SELF_EMPLOYMENT, period.dataStruct).reference()

/** Self-Employment: Retrieve a Cumulative Period Summary. */
suspend fun HmrcApi.fetchSelfEmploymentCumulative(nino: String, businessId: String, taxYear: String): Result<SelfEmploymentPeriod> =
    call(false, HttpMethod.Get, "${selfEmployment(nino, businessId)}/cumulative/$taxYear", SELF_EMPLOYMENT)
        .struct("SelfEmploymentPeriod").map { SelfEmploymentPeriod(it) }

/** UK or foreign property ([kind] "uk" or "foreign"): Create or Amend a Cumulative Period Summary. */
suspend fun HmrcApi.submitPropertyCumulative(kind: String, nino: String, businessId: String, taxYear: String, period: PeriodSummary): Result<String> =
    body(HttpMethod.Put, "${property(kind, nino, businessId)}/cumulative/$taxYear", PROPERTY, period.dataStruct).reference()

/** UK or foreign property: Retrieve a Cumulative Period Summary, read as the section [structName]. */
suspend fun HmrcApi.fetchPropertyCumulative(kind: String, nino: String, businessId: String, taxYear: String, structName: String): Result<DataStruct> =
    call(false, HttpMethod.Get, "${property(kind, nino, businessId)}/cumulative/$taxYear", PROPERTY).struct(structName)

// ---- Annual submissions ----

/** Self-Employment: Create and Amend an Annual Submission (allowances, adjustments, non-financials). */
suspend fun HmrcApi.submitSelfEmploymentAnnual(nino: String, businessId: String, taxYear: String, annual: DataStruct): Result<String> =
    body(HttpMethod.Put, "${selfEmployment(nino, businessId)}/annual/$taxYear", SELF_EMPLOYMENT, annual).reference()

suspend fun HmrcApi.fetchSelfEmploymentAnnualSubmission(nino: String, businessId: String, taxYear: String): Result<DataStruct> =
    call(false, HttpMethod.Get, "${selfEmployment(nino, businessId)}/annual/$taxYear", SELF_EMPLOYMENT).struct("SEAnnualAllowAndAdjust")

suspend fun HmrcApi.deleteSelfEmploymentAnnual(nino: String, businessId: String, taxYear: String): Result<String> =
    call(false, HttpMethod.Delete, "${selfEmployment(nino, businessId)}/annual/$taxYear", SELF_EMPLOYMENT).reference()

/** Property ([kind] "uk" or "foreign"): Create and Amend an Annual Submission. */
suspend fun HmrcApi.submitPropertyAnnual(kind: String, nino: String, businessId: String, taxYear: String, annual: DataStruct): Result<String> =
    body(HttpMethod.Put, "${property(kind, nino, businessId)}/annual/$taxYear", PROPERTY, annual).reference()

suspend fun HmrcApi.fetchPropertyAnnualSubmission(kind: String, nino: String, businessId: String, taxYear: String, structName: String): Result<DataStruct> =
    call(false, HttpMethod.Get, "${property(kind, nino, businessId)}/annual/$taxYear", PROPERTY).struct(structName)

/** Delete a Property Annual Submission (UK or foreign). */
suspend fun HmrcApi.deletePropertyAnnual(nino: String, businessId: String, taxYear: String): Result<String> =
    call(false, HttpMethod.Delete, "individuals/business/property/$nino/$businessId/annual/$taxYear", PROPERTY).reference()

// ---- Foreign property details ----

suspend fun HmrcApi.fetchForeignPropertyDetails(nino: String, businessId: String, taxYear: String): Result<List<ForeignPropertyDetail>> =
    call(false, HttpMethod.Get, "${property("foreign", nino, businessId)}/details/$taxYear", PROPERTY)
        .struct("ForeignPropertyDetails").map { ForeignPropertyDetails(it).foreignPropertyDetails }

/** Adds a foreign property (no [ForeignPropertyDetail.propertyId]) or amends one (its name, end date and end reason). */
suspend fun HmrcApi.saveForeignPropertyDetail(nino: String, businessId: String, taxYear: String, detail: ForeignPropertyDetail): Result<String> {
    val path = "${property("foreign", nino, businessId)}/details/$taxYear" + (detail.propertyId?.let { "/$it" } ?: "")
    return call(false, if (detail.propertyId == null) HttpMethod.Post else HttpMethod.Put, path, PROPERTY,
        body = json.encodeToString(ForeignPropertyDetail.serializer(), detail.copy(propertyId = null))).reference()
}

// ---- Business Income Source Summary API ----

/** Retrieve the Business Income Source Summary of [businessId] ([typeOfBusiness]: self-employment, uk-property or foreign-property). */
suspend fun HmrcApi.fetchBusinessIncomeSourceSummary(nino: String, typeOfBusiness: String, taxYear: String, businessId: String): Result<BusinessIncomeSourceSummary> =
    call(false, HttpMethod.Get, "individuals/self-assessment/income-summary/$nino/$typeOfBusiness/$taxYear/$businessId", BISS)
        .struct("BusinessIncomeSourceSummary").map { BusinessIncomeSourceSummary(it) }

// ---- Business Source Adjustable Summary API ----


/** Trigger a Business Source Adjustable Summary; gives its calculation id. */
suspend fun HmrcApi.triggerAdjustableSummary(nino: String, payload: TriggerBusinessSourceAdjustableSummaryPayload): Result<String> =
    call(false, HttpMethod.Post, "${bsas(nino)}/trigger", BSAS,
        body = json.encodeToString(TriggerBusinessSourceAdjustableSummaryPayload.serializer(), payload))
        .map { json.decodeFromString(CalculationId.serializer(), it.bodyText).calculationId }

/** List Business Source Adjustable Summaries of [taxYear] (raw JSON). */
suspend fun HmrcApi.listAdjustableSummaries(nino: String, taxYear: String, businessId: String? = null): Result<String> =
    call(false, HttpMethod.Get, "${bsas(nino)}/$taxYear", BSAS) {
        businessId?.let { parameter("businessId", it) }
    }.map { it.bodyText }

/** Retrieve a summary: [source] is self-employment, uk-property or foreign-property (raw JSON). */
suspend fun HmrcApi.fetchAdjustableSummary(nino: String, source: String, calculationId: String, taxYear: String, testScenario: String? = null): Result<String> =
    call(false, HttpMethod.Get, "${bsas(nino)}/$source/$calculationId/$taxYear", BSAS, testScenario).map { it.bodyText }

/** Submit adjustments (or, with the body {"zeroAdjustments": true}, declare none) to a summary; gives HMRC's response. */
suspend fun HmrcApi.submitAdjustments(nino: String, source: String, calculationId: String, taxYear: String, adjustments: String): Result<PostResult> =
    call(false, HttpMethod.Post, "${bsas(nino)}/$source/$calculationId/adjust/$taxYear", BSAS, body = adjustments)

// ---- Individual Losses API ----

/** Loss claims of [taxYear] (raw JSON list). */
suspend fun HmrcApi.listLossClaims(nino: String, taxYear: String, businessId: String? = null): Result<String> =
    call(false, HttpMethod.Get, "${losses(nino)}/loss-claims/tax-year/$taxYear", LOSSES) {
        businessId?.let { parameter("businessId", it) }
    }.map { it.bodyText }

/** Create a Loss Claim; gives its claim id. */
suspend fun HmrcApi.createLossClaim(nino: String, claim: String): Result<String> =
    call(false, HttpMethod.Post, "${losses(nino)}/loss-claims", LOSSES, body = claim)
        .map { json.decodeFromString(ClaimId.serializer(), it.bodyText).claimId }

@Serializable
private data class ClaimId(val claimId: String)

@Serializable
private data class TypeOfClaim(val typeOfClaim: String)

/** Amend a Loss Claim's type. */
suspend fun HmrcApi.amendLossClaimType(nino: String, claimId: String, typeOfClaim: String): Result<String> =
    call(false, HttpMethod.Post, "${losses(nino)}/loss-claims/$claimId/change-type-of-claim", LOSSES,
        body = json.encodeToString(TypeOfClaim.serializer(), TypeOfClaim(typeOfClaim))).reference()

suspend fun HmrcApi.deleteLossClaim(nino: String, claimId: String): Result<String> =
    call(false, HttpMethod.Delete, "${losses(nino)}/loss-claims/$claimId", LOSSES).reference()
