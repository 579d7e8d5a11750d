package unnamed

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import uk.co.norviria.pcmtd.data.KeyData
import uk.co.norviria.pcmtd.data.VatAccountState
import uk.co.norviria.pcmtd.data.VatCustomerInfo
import uk.co.norviria.pcmtd.data.VatFinancialDetails
import uk.co.norviria.pcmtd.data.VatLiabilities
import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatPayments
import uk.co.norviria.pcmtd.data.VatPenalties
import uk.co.norviria.pcmtd.data.VatReturn

// The model's VAT actions (AppModel's VAT tab): HMRC's VAT data for the chosen account and VAT return submission.

/** HMRC answers 404 when it holds nothing for the period: that is an empty answer, not a failure. */
private fun <T> Result<T>.orWhenNotFound(empty: T): Result<T> =
    recoverCatching { if (it is HmrcApiException && it.status == HttpStatusCode.NotFound) empty else throw it }

/** HMRC's date range for VAT reads: the last 365 days (HMRC allows 366 at most). */
private fun lastYear(): Pair<String, String> = LocalDate.now().let { it.minusDays(365).toString() to it.toString() }

/** The VAT obligations of [keyData]'s VRN over the last year. */
suspend fun InvitationService.fetchVatState(keyData: KeyData): Result<VatAccountState> {
    val (from, to) = lastYear()
    return taxApiClient.fetchVatObligations(keyData.vrn, from, to)
        .orWhenNotFound(VatObligations(emptyList()))
        .map { VatAccountStateLambda().runMap(it)!! }
}

/** HMRC's copy of the return submitted for [obligation]. */
suspend fun InvitationService.fetchVatReturn(vrn: String, obligation: VatObligations.VatObligation): Result<VatReturn> =
    taxApiClient.fetchVatReturn(vrn, obligation.periodKey)

/** Reads the chosen account's obligations into [InvitationService.vatState]; a client's copy is kept in its settings. */
suspend fun InvitationService.refreshVatState() {
    val account = activeAccount().value ?: return
    if (account.vrn.isBlank()) {
        vatState.value = null
        return
    }
    fetchVatState(account.keyData)
        .onSuccess {
            vatState.value = it
            VatAccountCollector(this).emit(it)
        }
        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else logError("Failed to read the VAT obligations of ${account.vrn} : ${it.message}") }
}

/** Reads the chosen account's VAT state at the start and on each refresh signal (a change of account gives one). */
internal fun InvitationService.watchVatState() = scope.launch { merge(flowOf(Unit), refreshSignal).collectLatest { refreshVatState() } }

/**
 * Sends [vatReturn] for the chosen account with the user's declaration ([declared], HMRC's finalised),
 * reporting through [InvitationService.submitFlow], then re-reads the obligations until HMRC shows it fulfilled,
 * and the rest of the account's HMRC data after that.
 */
suspend fun InvitationService.submitVatReturn(vatReturn: VatReturn, declared: Boolean) {
    val vrn = activeAccount().value?.vrn.orEmpty()
    if (vrn.isBlank()) {
        logError("VAT return: the account has no VRN")
        return
    }
    submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
    val result = taxApiClient.submitVatReturn(vrn, vatReturn.copy(finalised = declared))
    result.exceptionOrNull()?.let {
        submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
        logError("Failed submitting the VAT return for period ${vatReturn.periodKey} with error : ${it.message}")
        return
    }
    val (receipt, receiptId) = result.getOrThrow()
    submitFlow.emit(SubmissionProgress.Success(receipt.formBundleNumber, testMode()))
    logInfo("Success submitting the VAT return for period ${vatReturn.periodKey}: form bundle ${receipt.formBundleNumber}, receipt $receiptId")
    runTask(
        "VAT return for period ${vatReturn.periodKey}",
        { refreshVatState() },
        { vatState.value?.vatObs?.obligations?.any { it.periodKey == vatReturn.periodKey && it.fulfilled } == true },
    )
    // The return changes what HMRC shows as owed, paid and penalised: the VAT tab reads those again.
    refreshSignal.emit(Unit)
}

/** The chosen account's VAT liabilities over the last year (none when HMRC holds none). */
suspend fun InvitationService.fetchVatLiabilities(): Result<VatLiabilities> {
    val (from, to) = lastYear()
    return taxApiClient.fetchVatLiabilities(activeAccount().value?.vrn.orEmpty(), from, to).orWhenNotFound(VatLiabilities(mutableListOf()))
}

/** The chosen account's VAT payments over the last year (none when HMRC holds none). */
suspend fun InvitationService.fetchVatPayments(): Result<VatPayments> {
    val (from, to) = lastYear()
    return taxApiClient.fetchVatPayments(activeAccount().value?.vrn.orEmpty(), from, to).orWhenNotFound(VatPayments())
}

/** The chosen account's VAT penalties. */
suspend fun InvitationService.fetchVatPenalties(): Result<VatPenalties> =
    taxApiClient.fetchVatPenalties(activeAccount().value?.vrn.orEmpty()).orWhenNotFound(VatPenalties())

/** The financial details of a late payment [penalty] of the chosen account. */
suspend fun InvitationService.fetchVatPenaltyDetails(
    penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail,
): Result<VatFinancialDetails> {
    val account = activeAccount().value ?: return Result.failure(IllegalStateException("No account is chosen"))
    val (client, detail) = JgPenaltyPairer(account, penalty)
    val reference = detail.penaltyChargeReference
        ?: return Result.failure(IllegalStateException("HMRC gave no charge reference for this penalty"))
    return taxApiClient.fetchVatFinancialDetails(client.vrn, reference)
}

/** The chosen account's VAT registration details. */
suspend fun InvitationService.fetchVatCustomerInfo(): Result<VatCustomerInfo> =
    taxApiClient.fetchVatCustomerInfo(activeAccount().value?.vrn.orEmpty())
