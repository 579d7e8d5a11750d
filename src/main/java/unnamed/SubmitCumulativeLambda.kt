/*
 * Runs a cumulative period submission. It checks the NI number and business id, then checks for a
 * licence refusal, then emits a wait state, calls submit and reports success or failure on
 * submitFlow and in the log. On success it runs the period task, and it also runs the obligation
 * task when the period reaches the return's end date.
 */
package unnamed

/**
 * Common code for cumulative submissions.
 *
 * The licence is checked only for the fourth quarterly return, and in test mode only when debugging is enabled.
 */
internal suspend fun submitCumulative(
    returnData: IEReturnProcessData,
    service: InvitationService,
    name: String,
    businessId: String,
    submit: suspend (
        nino: String,
        businessId: String,
    ) -> Result<String>,
    period: PeriodSummary,
    task: suspend () -> Unit,
    periodLabel: () -> String,
) {
    // Blank inputs are only logged, and no progress state is emitted.
    if (returnData.nino.isEmpty()) {
        service.logError("Submit $name: NI number is blank")
        return
    }
    if (businessId.isEmpty()) {
        service.logError("Submit $name: No valid business id")
        return
    }

    val accountingDate = DateFormatter.formatTaxYear(returnData.ieReturn.periodEndIso)
    // A non-null status means the submission is refused. Eligibility is passed in as the loaded
    // licence's check, or as null when no licence state is held.
    val licenceStatus = cumulativeLicenceRefusal(returnData.ieReturn.quarter, service.testMode(), AppConfig.isDebugEnabled(),
        service.licenceState.value?.let { it::checkEligibility }, accountingDate)
    if (licenceStatus != null) {
        // On refusal the selected return is cleared, and LicenceBlocked carries the status and the
        // formatted tax year.
        service.selectReturn(null)
        service.lifecycleFlow.emit(
            InvitationService.LicenceBlocked(
                licenceStatus = licenceStatus,
                accountingDate = accountingDate,
            ),
        )
        return
    }

    service.submitFlow.emit(SubmissionProgress.HmrcWait(service.testMode()))

    val resultText = submit(returnData.nino, businessId)
    resultText
        .onSuccess { resultId ->
            service.submitFlow.emit(SubmissionProgress.Success(resultId, service.testMode()))
            service.logInfo("Success submitting cumulative $name for ${period.periodDescription} with ID : $resultId")
            service.runTask("updated $name Period Submission", task) { periodLabel() == period.periodDescription }

            // A period ending on or after the return's end date is treated as completing it.
            if (period.toDate >= returnData.ieReturn.periodEndIso) {
                service.runTask(
                    "fulfilled IE Obligation",
                    service::runWithSignal,
                ) { service.niReturnsState.value?.resolve(returnData.returnKey)?.ieReturn?.isFulfilled() ?: false }
            }
        }
        .onFailure {
            service.submitFlow.emit(SubmissionProgress.Failure(it, service.testMode()))
            service.logError("Failed submitting cumulative $name for ${period.periodDescription} with error : ${it.message}")
        }
}
