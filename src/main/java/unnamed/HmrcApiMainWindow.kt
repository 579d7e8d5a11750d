package unnamed

import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import uk.co.norviria.pcmtd.data.ItsaPenalties
import uk.co.norviria.pcmtd.data.SABalanceAndTransactions
import uk.co.norviria.pcmtd.data.SAPayments

/** Self Assessment Accounts API: the account's balance with its charges (documents) and credits. */
suspend fun HmrcApi.fetchBalanceAndTransactions(nino: String): Result<SABalanceAndTransactions?> =
    call(false, HttpMethod.Get, "accounts/self-assessment/$nino/balance-and-transactions", "4.0")
        .map { json.decodeFromString(SABalanceAndTransactions.serializer(), it.bodyText) }

/** Self Assessment Accounts API: the payments made between [fromDate] and [toDate] and what they paid. */
suspend fun HmrcApi.fetchPayments(nino: String, fromDate: String, toDate: String): Result<SAPayments?> =
    call(false, HttpMethod.Get, "accounts/self-assessment/$nino/payments-and-allocations", "4.0") {
        parameter("fromDate", fromDate)
        parameter("toDate", toDate)
    }.map { json.decodeFromString(SAPayments.serializer(), it.bodyText) }

/** Penalties API for Income Tax Self Assessment: late submission points and charges, late payment penalties. */
// Path and version not confirmed from HMRC's documentation: the form of HMRC's other ITSA APIs.
suspend fun HmrcApi.fetchPenalties(nino: String): Result<ItsaPenalties> =
    call(false, HttpMethod.Get, "individuals/penalties/itsa/$nino", "1.0")
        .map { json.decodeFromString(ItsaPenalties.serializer(), it.bodyText) }

