package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.CodingOutAmendment
import uk.co.norviria.pcmtd.data.HMRCAssist
import uk.co.norviria.pcmtd.data.IndividualCalculation
import uk.co.norviria.pcmtd.data.TaxCalculations

// The Income Tax tab's actions on the model: calculations, the final declaration and amendment,
// HMRC Assist, tax liability adjustments and coding out.

fun InvitationService.itsaSubmissions(): StateFlow<TaxCalculations?> = taxCalculationsState
fun InvitationService.taxLiabilityAdjustment(): StateFlow<TaxLiabilityAdjustments?> = taxLiabilityAdjustmentState

/**
 * Reads the Income Tax tab's data for the chosen account's tax year: HMRC's tax liability
 * adjustments (into latestResult) and HMRC's calculations, which it gives (an empty list when HMRC
 * holds none; null with no account or when HMRC cannot be read).
 */
suspend fun InvitationService.loadIncomeTaxTab(): TaxCalculations? {
    val account = activeAccount().value ?: return null
    // Only with the account's own HMRC authority in place: a refresh still queued when another account is chosen reads nothing.
    if (account.nino.isBlank() || mtdController().authStateState.value != MtdController.AuthState.AUTHORISED) return null
    taxApiClient.fetchTaxLiabilityAdjustments(account.nino, account.taxYear)
        .onSuccess { latestResult.value = account.taxYear to Result.success(it ?: TaxLiabilityAdjustments()) }
    val calculations = taxApiClient.listCalculations(account.nino, account.taxYear)
        .recoverCatching { if ((it as? HmrcApiException)?.status?.value == 404) TaxCalculations(emptyList()) else throw it }
    // A read that a switch to another account overtook (its client closed, or its next call made without authority) is dropped.
    if (activeAccount().value?.keyData != account.keyData) return null
    return calculations.onFailure { logWarning("Failed to read the tax calculations for ${account.taxYear} : ${it.message}") }.getOrNull()
}

fun InvitationService.calculationDialog(): StateFlow<IndividualCalculation?> = calculationDialogState
fun InvitationService.hmrcAssistData(): StateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?> = hmrcAssistState
fun InvitationService.taxLiabilityAdjustmentsDialog(): StateFlow<TaxLiabilityResult?> = taxLiabilityDialogState

/** Asks HMRC for a calculation of [calculationType] for the account's tax year, then for the tab's data again; the job ends with the request. */
fun InvitationService.showActiveCalculation(account: ActiveAccount, calculationType: String): Job {
    return scope.launch {
        taxApiClient.triggerCalculation(account.nino, account.taxYear, calculationType)
            .onSuccess { logInfo("Triggered $calculationType tax calculation $it for ${account.taxYear}"); refreshSignal.emit(Unit) }
            .onFailure { logError("Failed to trigger $calculationType tax calculation for ${account.taxYear} : ${it.message}") }
    }
}

/** Opens the calculation dialog on [calc] once HMRC has given it in full. */
fun InvitationService.enableCalculationDialog(calc: TaxCalculations.Calculation) {
    val account = activeAccount().value ?: return
    scope.launch {
        taxApiClient.retrieveCalculation(account.nino, account.taxYear, calc.calculationId)
            .onSuccess { calculationDialogState.value = it }
            .onFailure { logError("Failed to retrieve tax calculation ${calc.calculationId} : ${it.message}") }
    }
}

fun InvitationService.disableCalculationDialog() {
    calculationDialogState.value = null
}

/** Opens the Assist dialog on HMRC's report for [calc]. */
fun InvitationService.enableHmrcAssistDialog(calc: TaxCalculations.Calculation) {
    val account = activeAccount().value ?: return
    scope.launch {
        taxApiClient.produceAssistReport(account.nino, account.taxYear, calc.calculationId)
            .onSuccess { hmrcAssistState.value = calc to it }
            .onFailure { logError("Failed to get the HMRC Assist report for ${calc.calculationId} : ${it.message}") }
    }
}

fun InvitationService.disableActiveCalculation() {
    hmrcAssistState.value = null
}

/**
 * Sends the final declaration ([confirmType] "final-declaration") or the confirmation of an
 * amendment ("confirm-amendment") for the calculation [calculationId] of [taxYear]. The dialogs call
 * it only once the user has agreed to the declaration.
 */
fun InvitationService.onConfirmDeclaration(account: ActiveAccount, taxYear: String, calculationId: String, confirmType: String) =
    sendAndRefresh({ taxApiClient.submitFinalDeclaration(account.nino, taxYear, calculationId, confirmType) },
        { "Success submitting $confirmType for $taxYear with ID : $it" }) { "Failed submitting $confirmType for $taxYear with error : ${it.message}" }

/** Opens the adjustments dialog on the account's tax year: the data files' adjustments against what HMRC holds, read again. */
fun InvitationService.enableTaxLiabilityCallback() {
    val account = activeAccount().value ?: return
    scope.launch {
        val held = taxApiClient.fetchTaxLiabilityAdjustments(account.nino, account.taxYear).map { it ?: TaxLiabilityAdjustments() }
        latestResult.value = account.taxYear to held
    }
    taxLiabilityDialogKey.value = account.taxYear to account.taxYear
}

/** Sends [adjustments] for the account's tax year; with no data, deletes HMRC's. */
fun InvitationService.enableSubmitTaxLiabilityCallback(account: ActiveAccount, result: TaxLiabilityResult, adjustments: TaxLiabilityAdjustments) {
    scope.launch {
        TaxLiabilityUpdateCoroutine(account.nino, this@enableSubmitTaxLiabilityCallback, "Tax Liability Adjustments", adjustments,
            result.taxYear, "", result.taxYear).runSuspend(this)
    }
}

fun InvitationService.disableTaxLiabilityCallback() {
    taxLiabilityDialogKey.value = null
}

/** The account's data files read into a repository, when collected and again each time the data loader has read them
 * (runDataLoader): the account, its tax year or its files changed, a watched file changed or the data was asked for again. */
fun InvitationService.sourceFlow(): Flow<DataRepository> = loadedData.mapNotNull { it?.getOrNull() }

/** [convert] applied to [repository], a throw from it given as a failure. */
fun <T> InvitationService.convertData(repository: DataRepository, convert: (DataRepository) -> Result<T>): Result<T> =
    runCatching { convert(repository).getOrThrow() }

/** Reads the coding-out status and amounts of [taxYear] for the coding-out dialog. */
suspend fun InvitationService.loadCodingOut(taxYear: String) {
    val nino = activeAccount().value?.nino ?: return
    codingOutTaxYear.value = taxYear
    codingOutState.value = coroutineScope { combinedLoader(this@loadCodingOut, nino, taxYear) }
}

/** Opts out of coding out for [taxYear] ([optOut] true) or back in (false). */
suspend fun InvitationService.submitFlagged(taxYear: String, optOut: Boolean): Result<Unit> =
    codingOutSubmission(if (optOut) "opt-out of coding out" else "opt-in to coding out", taxYear) { nino ->
        if (optOut) taxApiClient.optOutOfCodingOut(nino, taxYear) else taxApiClient.optInToCodingOut(nino, taxYear)
    }

/** Deletes the customer's coding-out amounts of [taxYear]. */
suspend fun InvitationService.submitTaxYear(taxYear: String): Result<Unit> =
    codingOutSubmission("deletion of coding out amounts", taxYear) { taxApiClient.deleteCodingOutUnderpayments(it, taxYear) }

/** Replaces the customer's coding-out amounts of [taxYear] with [amendment]. */
suspend fun InvitationService.submitAmendment(taxYear: String, amendment: CodingOutAmendment): Result<Unit> =
    codingOutSubmission("coding out amounts", taxYear) { taxApiClient.amendCodingOutUnderpayments(it, taxYear, amendment) }

private suspend fun InvitationService.codingOutSubmission(what: String, taxYear: String, send: suspend (String) -> Result<String>): Result<Unit> {
    val nino = activeAccount().value?.nino ?: return Result.failure(IllegalStateException("No account is chosen"))
    submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
    return send(nino).onSuccess {
        submitFlow.emit(SubmissionProgress.Success(it, testMode()))
        logInfo("Success submitting $what for $taxYear with ID : $it")
        loadCodingOut(taxYear)
    }.onFailure {
        submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
        logError("Failed submitting $what for $taxYear with error : ${it.message}")
    }.map { }
}

/** The coding-out dialog's choices that need a confirmation before they are sent. */
enum class CodingOutChoice { OPT_OUT, OPT_IN, DELETE }

/** A coding-out submission that the dialog runs while it shows itself busy. */
open class CodingOutTask(val run: suspend () -> Result<Unit>)

// The third argument stands where the decompiled lambda held its continuation; it is not read.
class OptOutTask(model: AppModel, taxYear: State<String>, unused: Any?) : CodingOutTask({ TrueSubmitCoroutine(model, taxYear).runSuspend() })
class OptInTask(model: AppModel, taxYear: State<String>, unused: Any?) : CodingOutTask({ FalseSubmitCoroutine(model, taxYear).runSuspend() })
class DeleteTask(model: AppModel, taxYear: State<String>, unused: Any?) : CodingOutTask({ PlainSubmitCoroutine(model, taxYear).runSuspend() })

fun getSelectedTaxYear(state: State<String>): String = state.value

/** Runs [task] with [busy] raised until it ends. */
fun runWithBusyFlag(scope: CoroutineScope, busy: MutableState<Boolean>, task: CodingOutTask) {
    scope.launch {
        busy.value = true
        try { task.run() } finally { busy.value = false }
    }
}
