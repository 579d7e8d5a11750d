package unnamed

import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

// The business tabs' end-of-year actions of the model (issue 13).

/** Adds or amends [detail] among [businessId]'s foreign properties for [taxYear], then re-reads the businesses until HMRC shows it. */
fun InvitationService.saveForeignPropertyDetail(nino: String, businessId: String, taxYear: String, detail: ForeignPropertyDetail) {
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        taxApiClient.saveForeignPropertyDetail(nino, businessId, taxYear, detail).fold(
            onSuccess = { id ->
                submitFlow.emit(SubmissionProgress.Success(id, testMode()))
                logInfo("Saved foreign property '${detail.propertyName}' for $taxYear with ID : $id")
                runTask("foreign property details", { refreshNiState() }) {
                    niReturnsState.value?.foreignPropertyDetails?.any {
                        it.propertyName == detail.propertyName && it.countryCode == detail.countryCode && it.endDate == detail.endDate
                    } == true
                }
            },
            onFailure = {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed saving foreign property '${detail.propertyName}' for $taxYear with error : ${it.message}")
            },
        )
    }
}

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
