package unnamed

import uk.co.norviria.pcmtd.data.BusinessList
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcmtd.data.KeyData
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.source.DataStruct

// The business tabs' actions of the model.

/** The signed-in session, whose licence the fourth quarter's update needs. */
val InvitationService.licenceState: StateFlow<AccountSession?> get() = mtdController().loginSessionFlow

fun InvitationService.selectReturn(processData: IEReturnProcessData?) {
    selectedReturn.value = processData
}

/**
 * Reads the businesses and obligations again to the end, for a wait on HMRC (runTask): a refresh signal at each of its pauses
 * would cut short every area's read that HMRC's rate limit has slowed, this one too.
 */
suspend fun InvitationService.runWithSignal() {
    refreshNiState()
}

/**
 * The income tax side of [keyData]'s NINO as HMRC holds it for its tax year: the businesses with their details,
 * the foreign properties, each business's quarterly obligations and the final declaration obligation.
 */
suspend fun InvitationService.fetchNiState(keyData: KeyData): Result<NiReturnsState> = runCatching {
    val nino = keyData.nino
    val year = keyData.taxYear.take(4).toInt()
    // HMRC answers 404 when it holds no business for the NINO.
    val summaries = taxApiClient.listBusinesses(nino)
        .recoverCatching { if (it is HmrcApiException && it.status == HttpStatusCode.NotFound) BusinessList(emptyList()) else throw it }
        .getOrThrow().listOfBusinesses
    val data = BusinessData(keyData, summaries, summaries.associate { it.businessId to taxApiClient.fetchBusinessDetail(nino, it.businessId).getOrThrow() })
    // HMRC answers 404 when it holds no obligations for the period.
    val obligations = taxApiClient.fetchObligations(nino, "$year-04-06", "${year + 1}-04-05")
        .recoverCatching { if (it is HmrcApiException && it.status == HttpStatusCode.NotFound) IncomeAndExpenditureObligations(emptyList()) else throw it }
        .getOrThrow().obligations
    val foreignProperties = summaries.filter { it.businessType == BusinessType.ForeignProperty }
        .flatMap { nothingSent(taxApiClient.fetchForeignPropertyDetails(nino, it.businessId, keyData.taxYear)).getOrThrow().orEmpty() }
    val finalObligation = taxApiClient.fetchFinalObligations(nino, keyData.taxYear).getOrNull()?.obligations?.firstOrNull()
    NiReturnsState(data, foreignProperties, IEReturnDetail.detailsByBusiness(data, emptyMap(), obligations, false), finalObligation)
}

/** Reads the chosen account's businesses and obligations into [InvitationService.niReturnsState]. */
suspend fun InvitationService.refreshNiState() {
    val account = activeAccount().value ?: return
    if (account.nino.isBlank()) {
        niReturnsState.value = null
        return
    }
    fetchNiState(account.keyData)
        .onSuccess { niReturnsState.value = it }
        // A read cut short by a newer one (a refresh while this one runs) is not a failure.
        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else logError("Failed to read the businesses of ${account.nino} : ${it.message}") }
}

/**
 * Re-reads HMRC's annual submission of the chosen business tab for the chosen account's tax year, into [InvitationService.storeState]
 * (self-employment), [InvitationService.adjustmentState] (UK property) or [InvitationService.foreignPropertyFlow] (foreign property)
 * with its business id, an empty one when HMRC holds none; the tab shows it, null when empty.
 */
suspend fun InvitationService.refreshAdjustmentState() {
    val account = activeAccount().value ?: return
    val summary = selectedBusinessSummary.value ?: return
    val (nino, id, taxYear) = Triple(account.nino, summary.businessId, account.taxYear)
    when (summary.businessType) {
        BusinessType.SelfEmployment -> {
            storeState.value = id to nothingSent(taxApiClient.fetchSelfEmploymentAnnualSubmission(nino, id, taxYear))
                .map { it?.let { struct -> AnnualAllowAndAdjust(struct) } ?: AnnualAllowAndAdjust() }
            selfEmploymentData.value = storeState.value?.second?.getOrNull()?.takeIf { it.hasData() }
        }
        BusinessType.UkProperty -> {
            adjustmentState.value = id to nothingSent(taxApiClient.fetchPropertyAnnualSubmission("uk", nino, id, taxYear, "UkPropertyAllowAndAdjust"))
                .map { it?.let { struct -> UkPropertyAnnualData(struct) } ?: UkPropertyAnnualData() }
            ukPropertyAnnualState.value = adjustmentState.value?.second?.getOrNull()?.takeIf { it.hasData() }
        }
        BusinessType.ForeignProperty -> {
            foreignPropertyFlow.value = id to nothingSent(taxApiClient.fetchPropertyAnnualSubmission("foreign", nino, id, taxYear, "FPropertyAllowAndAdjust"))
                .map { it?.let { struct -> PropertyAllowances(struct) } ?: PropertyAllowances() }
            foreignPropertyAnnualState.value = foreignPropertyFlow.value?.second?.getOrNull()?.takeIf { it.hasData() }
        }
        null -> {}
    }
}

/** Reads the chosen business tab's losses and claims, and the tax year's adjustable summaries, as HMRC holds them. */
suspend fun InvitationService.refreshEndOfYear() {
    val account = activeAccount().value ?: return
    val summary = selectedBusinessSummary.value ?: return
    // nothingSent passes a read cut short by a newer one on as a cancellation, so what fails here is a failure.
    fun failed(what: String, e: Throwable) = logError("Failed to read the $what : ${e.message}")
    nothingSent(taxApiClient.fetchLossesAndClaims(account.nino, summary.businessId, account.taxYear))
        .onSuccess { lossesAndClaimsState.value = mapOf(summary.businessId to it) }
        .onFailure { failed("losses and claims of ${summary.businessId}", it) }
    nothingSent(taxApiClient.listAdjustableSummaries(account.nino, account.taxYear))
        .onSuccess { adjustableSummariesState.value = AdjustableSummaries(DataStructSerializer.parseStruct(it.orEmpty(), "BSAdjustableSummaries")) }
        .onFailure { failed("adjustable summaries of ${account.taxYear}", it) }
}

/**
 * Reads the chosen account's businesses and obligations at the start and on each refresh signal (a change of account gives
 * one), and the chosen business tab's details whenever the tab or the businesses change.
 */
internal fun InvitationService.watchBusinesses() {
    scope.launch { merge(flowOf(Unit), refreshSignal).collectLatest { refreshNiState() } }
    scope.launch {
        // Also on each refresh signal: a changed accounting type or period of account leaves the business list as it was.
        combine(selectedBusinessSummary, niReturnsState, merge(flowOf(Unit), refreshSignal)) { summary, returns, _ ->
            summary?.let { returns?.businessData?.detailMap?.get(it.businessId) }
        }
            .collectLatest { detail -> selectedBusinessDetail.value = detail?.let { fetchBusinessRecord(it) } }
    }
}

/**
 * [detail] with its accounting type, periods of account, late accounting date rule and income source summary for the chosen
 * account's tax year; null when HMRC gives no accounting type (as for a supporting agent).
 */
suspend fun InvitationService.fetchBusinessRecord(detail: BusinessDetail): BusinessDetailExtended? {
    val account = activeAccount().value ?: return null
    val id = detail.businessId
    val accountingType = taxApiClient.fetchAccountingType(account.nino, id, account.taxYear)
        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else logWarning("No accounting type for $id : ${it.message}") }.getOrNull()
    return BusinessRecordBuilder().runWith(
        detail,
        accountingType?.let { mapOf(id to it) },
        mapOf(id to taxApiClient.fetchPeriodsOfAccount(account.nino, id, account.taxYear).getOrNull()),
        mapOf(id to taxApiClient.fetchLateAccountingDateRule(account.nino, id, account.taxYear).getOrNull()),
        mapOf(id to taxApiClient.fetchBusinessIncomeSourceSummary(account.nino, detail.typeOfBusiness, account.taxYear, id))
    )
}

/** Reads the open quarterly return's two sides when it is chosen and each time the data files are read (on each refresh signal). */
internal fun InvitationService.watchQuarterlyReturn() = scope.launch {
    combine(selectedReturn, loadedData.filterNotNull()) { returnData, _ -> returnData }.collectLatest { returnData ->
        quarterlyStatusState.value = returnData?.let { loadQuarterlyStatus(it) }
    }
}

/**
 * [returnData]'s quarter: the workbook's cumulative figures from the tax year's first period to the quarter's end, against
 * HMRC's cumulative summary (empty when nothing was sent yet).
 */
suspend fun InvitationService.loadQuarterlyStatus(returnData: IEReturnProcessData): PeriodStatus<*>? {
    val account = activeAccount().value ?: return null
    val repository = loadedData.filterNotNull().first()
    val summary = returnData.businessSummary
    val id = summary.businessId
    val ieReturn = returnData.ieReturn
    val start = niReturnsState.value?.cumulativeStart(id) ?: ieReturn.periodStartIso
    val nino = returnData.nino
    val taxYear = account.taxYear
    return when {
        summary.isSelfEmployment() -> QuarterlySubmission(returnData,
            repository.mapCatching { QuarterlySubmission.loadQuarterlySubmission(it, summary, ieReturn.quarter, start, ieReturn.periodEndIso, isReady()).getOrThrow() },
            nothingSent(taxApiClient.fetchSelfEmploymentCumulative(nino, id, taxYear)))
        summary.isUKProperty() -> UkPropertyPeriodStatus(returnData,
            repository.mapCatching { UkPropertyPeriodStatus.buildResult(it, summary, ieReturn.quarter, start, ieReturn.periodEndIso, isReady()).getOrThrow() },
            nothingSent(taxApiClient.fetchPropertyCumulative("uk", nino, id, taxYear, "UkPropertyPeriod").map { UkPropertyPeriod(it) }))
        summary.isForeignProperty() -> ForeignPropertyQuarterlyUpdates(returnData,
            repository.mapCatching {
                ForeignPropertyQuarterlyUpdates.buildQuarterlyUpdates(it, niReturnsState.value?.foreignPropertyDetails.orEmpty(), summary,
                    ieReturn.quarter, start, ieReturn.periodEndIso, isReady()).getOrThrow()
            },
            nothingSent(taxApiClient.fetchPropertyCumulative("foreign", nino, id, taxYear, "ForeignPropertyPeriod").map { ForeignPropertyPeriod(it) }))
        else -> null
    }
}

/** HMRC answers 404 while it holds no summary: an empty side, not a failure. A read cut short by a newer one is not a failure either. */
internal fun <T> nothingSent(result: Result<T>): Result<T?> =
    result.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
        .recoverCatching { if (it is HmrcApiException && it.status == HttpStatusCode.NotFound) null else throw it }

/** Sends [period] as the cumulative summary of [returnData]'s business, through the licence gate of [submitCumulative]. */
fun InvitationService.submitQuarterly(returnData: IEReturnProcessData, period: PeriodSummary) = scope.launch {
    val taxYear = activeAccount().value?.taxYear ?: return@launch
    val (name, submit) = when (period) {
        is SelfEmploymentPeriod -> "Self-Employment" to suspend { nino: String, id: String -> taxApiClient.submitSelfEmploymentCumulative(nino, id, taxYear, period) }
        is UkPropertyPeriod -> "UK Property" to suspend { nino: String, id: String -> taxApiClient.submitPropertyCumulative("uk", nino, id, taxYear, period) }
        else -> "Foreign Property" to suspend { nino: String, id: String -> taxApiClient.submitPropertyCumulative("foreign", nino, id, taxYear, period) }
    }
    submitCumulative(returnData, this@submitQuarterly, name, returnData.businessSummary.businessId, submit, period,
        { quarterlyStatusState.value = loadQuarterlyStatus(returnData) }) { quarterlyStatusState.value?.getSecondary()?.periodDescription ?: "" }
}

/** Keeps the chosen business tab's annual submission, losses and claims and adjustable summaries up to date: read when the tab changes and on each refresh signal. */
internal fun InvitationService.watchAnnualSubmissions() = scope.launch {
    combine(selectedBusinessSummary, merge(flowOf(Unit), refreshSignal)) { summary, _ -> summary }.collectLatest { refreshAdjustmentState(); refreshEndOfYear() }
}

/** A business's side read from the data source [context] by [loader]. */
fun <T> InvitationService.Companion.resolve(app: InvitationService, context: DataRepository, loader: (DataRepository) -> Result<T>?): Result<T>? =
    loader(context)

/** HMRC's side held in [pair] when it belongs to [summary]'s business; null while another business's is held. */
fun <T> InvitationService.Companion.resolve(app: InvitationService, pair: Pair<String, Result<T>?>?, summary: BusinessSummary): Result<T>? =
    pair?.takeIf { it.first == summary.businessId }?.second

/** Sends one change of a business's details for the chosen account's tax year; on success the tabs re-read HMRC's data. */
private fun InvitationService.changeBusiness(what: String, businessId: String, change: suspend (nino: String, taxYear: String) -> Result<String>) {
    val account = activeAccount().value ?: return
    scope.launch {
        change(account.nino, account.taxYear)
            .onSuccess { logInfo("Changed the $what of $businessId for ${account.taxYear} ($it)"); refreshSignal.emit(Unit) }
            .onFailure { logError("Failed to change the $what of $businessId : ${it.message}") }
    }
}

/** Changes the business's accounting type (CASH or ACCRUAL). */
fun InvitationService.tagSummary(summary: BusinessSummary, accountingType: String) =
    changeBusiness("accounting type", summary.businessId) { nino, taxYear -> taxApiClient.updateAccountingType(nino, summary.businessId, taxYear, accountingType) }

/** Disapplies the late accounting date rule ("disapply") or withdraws the disapplication ("withdraw"). */
fun InvitationService.noteSummary(summary: BusinessSummary, action: String) =
    changeBusiness("late accounting date rule", summary.businessId) { nino, taxYear ->
        taxApiClient.updateLateAccountingDateRule(nino, summary.businessId, taxYear, action == "disapply")
    }

/** Makes the quarters choice ("standard" or "calendar") of the business. */
fun InvitationService.renameBusiness(detail: BusinessDetail, choice: String) =
    changeBusiness("quarters choice", detail.businessId) { nino, taxYear ->
        taxApiClient.updateQuarterlyPeriodType(nino, detail.businessId, taxYear, ReportingBasis.fromValue(choice))
    }

/**
 * HMRC's adjustable summary [calculationId] of the [incomeSourceType] business (SE, UKP or FP), read by [fetch] now and again on
 * each refresh signal.
 */
fun <T> InvitationService.fetchFlow(incomeSourceType: String, calculationId: String, fetch: suspend () -> Result<T>): Flow<Result<T>> =
    merge(flowOf(Unit), refreshSignal).map {
        fetch().onFailure { logError("Failed to read the $incomeSourceType adjustable summary $calculationId : ${it.message}") }
    }

/**
 * Retrieves the adjustable summary [calculationId] of [incomeSourceId]'s NINO for the tax year [accountingPeriodEnd]; [taxYear]
 * is the sandbox's test scenario. [incomeSourceType] (SE, UKP or FP) picks the API's source and the summary's schema.
 */
suspend fun InvitationService.fetchSummary(
    taxYear: String, calculationId: String, incomeSourceId: String, accountingPeriodEnd: String, incomeSourceType: String,
): Result<DataStruct> {
    val (source, structName) = when (incomeSourceType) {
        "SE" -> "self-employment" to "SEBSAdjustableSummary"
        "UKP" -> "uk-property" to "UKPBSAdjustableSummary"
        else -> "foreign-property" to "FPBSAdjustableSummary"
    }
    return taxApiClient.fetchAdjustableSummary(incomeSourceId, source, calculationId, accountingPeriodEnd, taxYear)
        .mapCatching { DataStructSerializer.parseStruct(it, structName) }
}
