package unnamed

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import uk.co.norviria.pcmtd.data.CodingOutAmendment
import uk.co.norviria.pcmtd.data.CodingOutStatus
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments
import uk.co.norviria.pcmtd.data.HMRCAssist
import uk.co.norviria.pcmtd.data.IndividualCalculation
import uk.co.norviria.pcmtd.data.TaxCalculations

// The Income Tax tab's HMRC calls: Individual Calculations (MTD) 8.0, Self Assessment Assist 1.0,
// Individuals Tax Liability Adjustments (MTD) 1.0 and the coding-out endpoints of Self Assessment
// Accounts (MTD) 4.0.

private const val CALCULATIONS_VERSION = "8.0"
private const val ASSIST_VERSION = "1.0"
private const val TLA_VERSION = "1.0"
private const val ACCOUNTS_VERSION = "4.0"

/** The id HMRC gives a triggered calculation. */
@Serializable
data class CalculationId(val calculationId: String)

/** A call that answers no body: the correlation id stands for the submission's id. */
private fun Result<PostResult>.correlationId(): Result<String> = map { it.correlationId }

/** Individual Calculations: the calculations HMRC holds for [taxYear] ("2025-26"). */
suspend fun HmrcApi.listCalculations(nino: String, taxYear: String, testScenario: String? = null): Result<TaxCalculations> =
    call(false, HttpMethod.Get, "individuals/calculations/$nino/self-assessment/$taxYear", CALCULATIONS_VERSION, testScenario)
        .mapCatching { json.decodeFromString<TaxCalculations>(it.bodyText) }

/** Individual Calculations: asks for a calculation of [calculationType] (in-year, intent-to-finalise, intent-to-amend). */
suspend fun HmrcApi.triggerCalculation(nino: String, taxYear: String, calculationType: String, testScenario: String? = null): Result<String> =
    call(false, HttpMethod.Post, "individuals/calculations/$nino/self-assessment/$taxYear/trigger/$calculationType", CALCULATIONS_VERSION, testScenario)
        .mapCatching { json.decodeFromString<CalculationId>(it.bodyText).calculationId }

/** Individual Calculations: one calculation in full. */
suspend fun HmrcApi.retrieveCalculation(nino: String, taxYear: String, calculationId: String, testScenario: String? = null): Result<IndividualCalculation> =
    call(false, HttpMethod.Get, "individuals/calculations/$nino/self-assessment/$taxYear/$calculationId", CALCULATIONS_VERSION, testScenario)
        .mapCatching { json.decodeFromString<IndividualCalculation>(it.bodyText) }

/**
 * Individual Calculations: the final declaration ([confirmType] "final-declaration", on an
 * intent-to-finalise calculation) or the confirmation of an amendment ("confirm-amendment", on an
 * intent-to-amend one). Gives the correlation id.
 */
suspend fun HmrcApi.submitFinalDeclaration(nino: String, taxYear: String, calculationId: String, confirmType: String, testScenario: String? = null): Result<String> =
    call(false, HttpMethod.Post, "individuals/calculations/$nino/self-assessment/$taxYear/$calculationId/$confirmType", CALCULATIONS_VERSION, testScenario)
        .correlationId()

/** Self Assessment Assist: HMRC's report on a calculation. */
suspend fun HmrcApi.produceAssistReport(nino: String, taxYear: String, calculationId: String, testScenario: String? = null): Result<HMRCAssist> =
    call(false, HttpMethod.Post, "individuals/self-assessment/assist/reports/$nino/$taxYear/$calculationId", ASSIST_VERSION, testScenario)
        .mapCatching { json.decodeFromString<HMRCAssist>(it.bodyText) }

/** Individuals Tax Liability Adjustments: what HMRC holds for [taxYear], or null when it holds none. */
suspend fun HmrcApi.fetchTaxLiabilityAdjustments(nino: String, taxYear: String, testScenario: String? = null): Result<TaxLiabilityAdjustments?> =
    call(false, HttpMethod.Get, "individuals/tax-liability/adjustments/$nino/$taxYear", TLA_VERSION, testScenario)
        .mapCatching { TaxLiabilityAdjustments(DataStructSerializer.parseStruct(it.bodyText, "TaxLiabilityAdjustments")) }
        .recoverNotFound()

/** Individuals Tax Liability Adjustments: creates or amends the adjustments of [taxYear]; gives the correlation id. */
suspend fun HmrcApi.updateTaxLiabilityAdjustments(
    nino: String, taxYear: String, adjustments: TaxLiabilityAdjustments, testScenario: String? = null, accessToken: String? = null,
): Result<String> =
    call(false, HttpMethod.Put, "individuals/tax-liability/adjustments/$nino/$taxYear", TLA_VERSION, testScenario,
        // HMRC sets submittedOn itself; the body holds the adjustments alone.
        JsonObject(json.encodeToJsonElement(DataStructSerializer, adjustments.dataStruct).jsonObject - "submittedOn").toString()).correlationId()

/** Individuals Tax Liability Adjustments: deletes the adjustments of [taxYear]; gives the correlation id. */
suspend fun HmrcApi.deleteTaxLiabilityAdjustments(nino: String, taxYear: String, testScenario: String? = null, accessToken: String? = null): Result<String> =
    call(false, HttpMethod.Delete, "individuals/tax-liability/adjustments/$nino/$taxYear", TLA_VERSION, testScenario).correlationId()

/** Self Assessment Accounts: whether the customer has opted out of coding out for [taxYear]. */
suspend fun HmrcApi.getCodingOutStatus(nino: String, taxYear: String, mode: String? = null): Result<CodingOutStatus> =
    call(false, HttpMethod.Get, "accounts/self-assessment/$nino/$taxYear/collection/tax-code/coding-out/status", ACCOUNTS_VERSION, mode)
        .mapCatching { json.decodeFromString<CodingOutStatus>(it.bodyText) }

/** Self Assessment Accounts: opts out of coding out for [taxYear]; gives the correlation id. */
suspend fun HmrcApi.optOutOfCodingOut(nino: String, taxYear: String, mode: String? = null): Result<String> =
    call(false, HttpMethod.Post, "accounts/self-assessment/$nino/$taxYear/collection/tax-code/coding-out/opt-out", ACCOUNTS_VERSION, mode).correlationId()

/** Self Assessment Accounts: opts back in to coding out for [taxYear]; gives the correlation id. */
suspend fun HmrcApi.optInToCodingOut(nino: String, taxYear: String, mode: String? = null): Result<String> =
    call(false, HttpMethod.Post, "accounts/self-assessment/$nino/$taxYear/collection/tax-code/coding-out/opt-in", ACCOUNTS_VERSION, mode).correlationId()

/** Self Assessment Accounts: the coding-out underpayments and debts of [taxYear], HMRC's and the customer's. */
suspend fun HmrcApi.getCodingOutUnderpayments(nino: String, taxYear: String, copyState: String? = null): Result<CodingOutUnderpayments> =
    call(false, HttpMethod.Get, "accounts/self-assessment/$nino/$taxYear/collection/tax-code", ACCOUNTS_VERSION, copyState)
        .mapCatching { json.decodeFromString<CodingOutUnderpayments>(it.bodyText) }
        .recoverNotFound()
        .map { it ?: CodingOutUnderpayments() }

/** Self Assessment Accounts: replaces the customer's coding-out amounts of [taxYear]; gives the correlation id. */
suspend fun HmrcApi.amendCodingOutUnderpayments(nino: String, taxYear: String, amendment: CodingOutAmendment, mode: String? = null): Result<String> =
    call(false, HttpMethod.Put, "accounts/self-assessment/$nino/$taxYear/collection/tax-code", ACCOUNTS_VERSION, mode,
        json.encodeToString(CodingOutAmendment.serializer(), amendment)).correlationId()

/** Self Assessment Accounts: deletes the customer's coding-out amounts of [taxYear]; gives the correlation id. */
suspend fun HmrcApi.deleteCodingOutUnderpayments(nino: String, taxYear: String, mode: String? = null): Result<String> =
    call(false, HttpMethod.Delete, "accounts/self-assessment/$nino/$taxYear/collection/tax-code", ACCOUNTS_VERSION, mode).correlationId()

/** HMRC's 404 (nothing held) as a null value. */
private fun <T> Result<T>.recoverNotFound(): Result<T?> =
    recoverCatching { if ((it as? HmrcApiException)?.status?.value == 404) null else throw it }
