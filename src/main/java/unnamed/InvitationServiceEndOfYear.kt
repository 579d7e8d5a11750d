package unnamed

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import uk.co.norviria.pcmtd.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.pcmtd.data.source.DataStruct

// The business tabs' end-of-year actions of the model.

/** Adds or amends [detail] among [businessId]'s foreign properties for [taxYear], then re-reads the businesses until HMRC shows it. */
fun InvitationService.saveForeignPropertyDetail(nino: String, businessId: String, taxYear: String, detail: ForeignPropertyDetail) {
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        taxApiClient.saveForeignPropertyDetail(nino, businessId, taxYear, detail).fold(
            onSuccess = { id ->
                submitFlow.emit(SubmissionProgress.Success(id, testMode()))
                logInfo("Saved foreign property '${detail.propertyName}' for $taxYear with ID : $id")
                var held = emptyList<ForeignPropertyDetail>()
                runTask("foreign property details", { refreshNiState(); held = foreignPropertyDetails(businessId, taxYear) }) {
                    held.any {
                        // HMRC's copy reads a missing end date as "", the saved one holds null.
                        it.propertyName == detail.propertyName && it.countryCode == detail.countryCode && it.endDate.orEmpty() == detail.endDate.orEmpty()
                    }
                }
            },
            onFailure = {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed saving foreign property '${detail.propertyName}' for $taxYear with error : ${it.message}")
            },
        )
    }
}

/** [businessId]'s foreign properties for [taxYear] as HMRC holds them; none when it holds none or the read fails (not when it is cut short). */
suspend fun InvitationService.foreignPropertyDetails(businessId: String, taxYear: String): List<ForeignPropertyDetail> =
    activeAccount().value?.let { account -> nothingSent(taxApiClient.fetchForeignPropertyDetails(account.nino, businessId, taxYear)).getOrNull() }.orEmpty()

/** Changes [summary]'s accounting type ("CASH" or "ACCRUAL") for the account's tax year. */
fun InvitationService.updateAccountingType(summary: BusinessSummary, accountingType: String) =
    changeBusinessDetail(summary, "accounting type", { nino, taxYear ->
        taxApiClient.updateAccountingType(nino, summary.businessId, taxYear, accountingType)
    }) { it.accountingType == accountingType }

/** Replaces [summary]'s periods of account for the account's tax year. */
fun InvitationService.updatePeriods(summary: BusinessSummary, periods: PeriodsOfAccount) =
    changeBusinessDetail(summary, "periods of account", { nino, taxYear ->
        taxApiClient.updatePeriodsOfAccount(nino, summary.businessId, taxYear, periods)
    }) { it.periodsOfAccount?.periodsOfAccountDates == periods.periodsOfAccountDates }

/** Disapplies ([action] "disapply") the late accounting date rule for [summary], or withdraws ("withdraw") the disapplication. */
fun InvitationService.updateLateAccountingDateRule(summary: BusinessSummary, action: String) =
    changeBusinessDetail(summary, "late accounting date rule", { nino, taxYear ->
        taxApiClient.updateLateAccountingDateRule(nino, summary.businessId, taxYear, action == "disapply")
    }) { it.lateAcDateRule?.disapply == (action == "disapply") }

/** Sends one change of [summary]'s business details, then refreshes until [isDone] sees it in the chosen business's details. */
private fun InvitationService.changeBusinessDetail(
    summary: BusinessSummary,
    what: String,
    send: suspend (nino: String, taxYear: String) -> Result<String>,
    isDone: (BusinessDetailExtended) -> Boolean,
) {
    val account = activeAccount().value ?: return
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        send(account.nino, account.taxYear).fold(
            onSuccess = { id ->
                submitFlow.emit(SubmissionProgress.Success(id, testMode()))
                logInfo("Updated the $what of ${summary.description} with ID : $id")
                // Only the chosen business's details are read again: a full refresh is slower than the pause between tries.
                runTask("updated $what", { selectedBusinessDetail.value?.businessDetail?.let { selectedBusinessDetail.value = fetchBusinessRecord(it) } }) {
                    selectedBusinessDetail.value?.takeIf { it.businessDetail.businessId == summary.businessId }?.let(isDone) == true
                }
            },
            onFailure = {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed updating the $what of ${summary.description} with error : ${it.message}")
            },
        )
    }
}

/** Opens [summary]'s annual allowances and adjustments dialog for the account's tax year; null closes it. */
fun InvitationService.selectAnnual(summary: BusinessSummary?) {
    annualDialogKey.value = summary?.let { it to activeAccount().value?.taxYear.orEmpty() }
}

/** Opens [summary]'s losses and claims dialog for the account's tax year; null closes it. */
fun InvitationService.selectLossesAndClaims(summary: BusinessSummary?) {
    lossesDialogKey.value = summary?.let { it to activeAccount().value?.taxYear.orEmpty() }
}

/** Opens the dialog of [business]'s adjustable summary [summary]; null closes it. */
fun InvitationService.selectBsas(business: BusinessSummary?, summary: AdjustableSummaries.AdjustableSummary?) {
    bsasDialogKey.value = business?.let { b -> summary?.let { b to it } }
}

/** Sends [data] as [summary]'s annual submission for the account's tax year (without data, deletes HMRC's), then refreshes until HMRC's copy shows it. */
fun InvitationService.submitAnnual(summary: BusinessSummary, data: SubmissionKeys) {
    val account = activeAccount().value ?: return
    val (nino, id, taxYear) = Triple(account.nino, summary.businessId, account.taxYear)
    scope.launch {
        when (data) {
            is AnnualAllowAndAdjust -> InvitationService.SelfEmploymentSyncCoroutine(this@submitAnnual, nino, "SE annual submission", id, data, taxYear, "").runInScope(this)
            is UkPropertyAnnualData -> InvitationService.UkPropertyAdjustmentSync(nino, this@submitAnnual, "UKP annual submission", id, data, taxYear, "").runSuspend(this)
            is PropertyAllowances -> ForeignPropertySyncLambda(nino, this@submitAnnual, "FP annual submission", id, data, taxYear, "").runSuspend()
            else -> {}
        }
    }
}

/** Sends [data] as [summary]'s losses and claims for the account's tax year (without data, deletes HMRC's), then refreshes until HMRC's copy shows it. */
fun InvitationService.submitLossesAndClaims(summary: BusinessSummary, data: LossesAndClaimsData) {
    val account = activeAccount().value ?: return
    scope.launch { LossesAndClaimsSyncJob(account.nino, this@submitLossesAndClaims, "Losses and Claims", summary.businessId, data, account.taxYear, "", summary).runSuspended() }
}

/** Sends [adjustments] (zero adjustments when declared so) to the open adjustable summary [section], then refreshes until HMRC shows it adjusted. */
fun InvitationService.submitBsasAdjustments(section: ReportSection<*, *>, adjustments: DataStruct) {
    val account = activeAccount().value ?: return
    val (source, kind) = when (section.summary.businessType) {
        BusinessType.SelfEmployment -> "self-employment" to "SE"
        BusinessType.UkProperty -> "uk-property" to "UKP"
        else -> "foreign-property" to "FP"
    }
    val json = taxApiClient.json
    // The UK property dialog works on the body's ukProperty part.
    val body = if (kind == "UKP") buildJsonObject { put("ukProperty", json.encodeToJsonElement(DataStructSerializer, adjustments)) }.toString()
        else json.encodeToString(DataStructSerializer, adjustments)
    scope.launch {
        SubmitAdjustmentsAction(this@submitBsasAdjustments, account.nino, "$kind BSAS adjustments", section.sourceName,
            { taxApiClient.submitAdjustments(account.nino, source, section.sourceName, account.taxYear, body) }, kind).runOn(this)
    }
}

/**
 * Triggers a business source adjustable summary of [summary]'s business over the quarters of the account's tax year (the
 * tax year when none are known); the tab lists it once HMRC does.
 */
fun InvitationService.triggerAdjustableSummary(summary: BusinessSummary) {
    val account = activeAccount().value ?: return
    val quarters = niReturnsState.value?.ieReturnDetailsMap?.get(summary.businessId).orEmpty()
    val year = runCatching { DateFormatter.taxYearDates(account.taxYear) }.getOrNull()
    val period = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod(
        quarters.minOfOrNull { it.periodStartIso } ?: year?.first?.toString().orEmpty(), quarters.maxOfOrNull { it.periodEndIso } ?: year?.second?.toString().orEmpty())
    scope.launch {
        taxApiClient.triggerAdjustableSummary(account.nino, TriggerBusinessSourceAdjustableSummaryPayload(period, summary.typeOfBusiness, summary.businessId)).fold(
            onSuccess = { id ->
                logInfo("Triggered the adjustable summary $id of ${summary.description}")
                runTask("new adjustable summary", { refreshEndOfYear() }) {
                    adjustableSummariesState.value?.businessSources?.any { source -> source.summaries.any { it.calculationId == id } } == true
                }
            },
            onFailure = { logError("Failed to trigger an adjustable summary of ${summary.description} : ${it.message}") },
        )
    }
}
