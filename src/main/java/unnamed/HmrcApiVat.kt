package unnamed

import io.ktor.http.HttpMethod
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.VatCustomerInfo
import uk.co.norviria.pcmtd.data.VatFinancialDetails
import uk.co.norviria.pcmtd.data.VatLiabilities
import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatPayments
import uk.co.norviria.pcmtd.data.VatPenalties
import uk.co.norviria.pcmtd.data.VatReturn

// HMRC's VAT (MTD) API 1.0: obligations, returns, liabilities, payments, penalties and their financial
// details; and the VAT customer information that the vendor's bridge passes on.

/** HMRC's answer to a submitted VAT return. */
@Serializable
data class VatReturnReceipt(
    val processingDate: String = "",
    val paymentIndicator: String? = null,
    val formBundleNumber: String = "",
    val chargeRefNumber: String? = null,
)

// The query goes in the path: parameters set in the request builder are lost once the bridge address is applied.
private fun vatPath(vrn: String, tail: String, vararg query: Pair<String, String?>) = "organisations/vat/${vrn.trim()}/$tail" +
    query.filter { it.second != null }.joinToString("&", "?") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" }
        .takeIf { it != "?" }.orEmpty()

/** The obligations of [vrn] in [from]..[to] (yyyy-MM-dd; both may be left out for open ones), [status] O or F. */
suspend fun HmrcApi.fetchVatObligations(
    vrn: String, from: String?, to: String?, status: String? = null, testScenario: String? = null,
): Result<VatObligations> =
    call(false, HttpMethod.Get, vatPath(vrn, "obligations", "from" to from, "to" to to, "status" to status), "1.0", testScenario)
        .map { json.decodeFromString(VatObligations.serializer(), it.bodyText) }

/** The return submitted for [periodKey] (View VAT Return). */
suspend fun HmrcApi.fetchVatReturn(vrn: String, periodKey: String, testScenario: String? = null): Result<VatReturn> =
    call(false, HttpMethod.Get, vatPath(vrn, "returns/" + URLEncoder.encode(periodKey, Charsets.UTF_8)), "1.0", testScenario)
        .map { json.decodeFromString(VatReturn.serializer(), it.bodyText) }

/** Submits [vatReturn]; its finalised flag is the user's declaration. Gives HMRC's receipt and the Receipt-ID. */
suspend fun HmrcApi.submitVatReturn(vrn: String, vatReturn: VatReturn, testScenario: String? = null): Result<Pair<VatReturnReceipt, String>> =
    call(false, HttpMethod.Post, vatPath(vrn, "returns"), "1.0", testScenario, json.encodeToString(VatReturn.serializer(), vatReturn))
        .map { json.decodeFromString(VatReturnReceipt.serializer(), it.bodyText) to it.receiptId }

/** The liabilities of [vrn] in [from]..[to]. */
suspend fun HmrcApi.fetchVatLiabilities(vrn: String, from: String, to: String, testScenario: String? = null): Result<VatLiabilities> =
    call(false, HttpMethod.Get, vatPath(vrn, "liabilities", "from" to from, "to" to to), "1.0", testScenario)
        .map { json.decodeFromString(VatLiabilities.serializer(), it.bodyText) }

/** The payments HMRC received from [vrn] in [from]..[to]. */
suspend fun HmrcApi.fetchVatPayments(vrn: String, from: String, to: String, testScenario: String? = null): Result<VatPayments> =
    call(false, HttpMethod.Get, vatPath(vrn, "payments", "from" to from, "to" to to), "1.0", testScenario)
        .map { json.decodeFromString(VatPayments.serializer(), it.bodyText) }

/** The penalties of [vrn]. */
suspend fun HmrcApi.fetchVatPenalties(vrn: String, testScenario: String? = null): Result<VatPenalties> =
    call(false, HttpMethod.Get, vatPath(vrn, "penalties"), "1.0", testScenario)
        .map { json.decodeFromString(VatPenalties.serializer(), it.bodyText) }

/** The financial details of the penalty charge [chargeReference]. */
suspend fun HmrcApi.fetchVatFinancialDetails(vrn: String, chargeReference: String, testScenario: String? = null): Result<VatFinancialDetails> =
    call(false, HttpMethod.Get, vatPath(vrn, "financial-details/" + URLEncoder.encode(chargeReference, Charsets.UTF_8)), "1.0", testScenario)
        .map { json.decodeFromString(VatFinancialDetails.serializer(), it.bodyText) }

/** The VAT registration of [vrn] (registration date, flat rate scheme). */
suspend fun HmrcApi.fetchVatCustomerInfo(vrn: String): Result<VatCustomerInfo> =
    call(false, HttpMethod.Get, "vat/customer/vrn/${vrn.trim()}/information", "1.0")
        .map { json.decodeFromString(VatCustomerInfo.serializer(), it.bodyText) }
