package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Syncs one business's losses and claims for a tax year: deletes them when the form is empty,
 * otherwise submits them, then refreshes until the re-read state agrees.
 */
internal class LossesAndClaimsSyncJob(
    private val nino: String,
    private val service: InvitationService,
    private val label: String,
    private val businessId: String,
    private val lossesAndClaims: LossesAndClaimsData,
    private val taxYear: String,
    private val period: String,
    private val summary: BusinessSummary
) : SuspendJob {

    override suspend fun runSuspended() {
        // Input checks return before HmrcWait is emitted, so these failures are only logged and no
        // status changes.
        if (nino.isEmpty()) {
            service.logError("$label: NI number is blank")
            return
        }
        if (businessId.isEmpty()) {
            service.logError("$label: No valid business id")
            return
        }
        // Every path past this point emits either Failure or Success, so the waiting state is
        // always replaced.
        service.submitFlow.emit(SubmissionProgress.HmrcWait(service.testMode()))
        // Without any data the existing details are deleted, otherwise they are submitted
        if (!lossesAndClaims.hasData()) {
            val deleteResult = service.taxApiClient.deleteLossesAndClaims(nino, businessId, taxYear)
            val deleteError = deleteResult.exceptionOrNull()
            // A failed call returns here without triggering a refresh.
            if (deleteError != null) {
                service.submitFlow.emit(
                    SubmissionProgress.Failure(deleteError, service.testMode())
                )
                service.logError(
                    "Failed deleting Losses and Claims for ${summary.description} and $taxYear" +
                        " with error : ${deleteError.message}"
                )
                return
            }
            // Cannot throw, because the error was checked as null above.
            val deletedId = deleteResult.getOrThrow()
            service.submitFlow.emit(
                SubmissionProgress.Success(deletedId, service.testMode())
            )
            service.logInfo(
                "Deleted Losses and Claims for ${summary.description} and $taxYear with ID : $deletedId"
            )
            // The refresh counts as settled once the re-read data has nothing left. HMRC's copy is read to the end at
            // each try: a refresh signal would restart that read, which HMRC's rate limit can slow past each pause.
            service.runTask(
                "deleted L&C details",
                { service.refreshEndOfYear() },
                { isMissingData(service, summary) }
            )
        } else {
            val submitResult = service.taxApiClient.submitLossesAndClaims(nino, businessId, taxYear, lossesAndClaims)
            val submitError = submitResult.exceptionOrNull()
            if (submitError != null) {
                service.submitFlow.emit(
                    SubmissionProgress.Failure(submitError, service.testMode())
                )
                service.logError(
                    "Failed submitting Losses and Claims for ${summary.description} and $taxYear" +
                        " with error : ${submitError.message}"
                )
                return
            }
            val submittedId = submitResult.getOrThrow()
            service.submitFlow.emit(
                SubmissionProgress.Success(submittedId, service.testMode())
            )
            service.logInfo(
                "Success submitting Losses and Claims for ${summary.description} and $taxYear" +
                    " with ID : $submittedId"
            )
            // The refresh counts as settled only once the re-read data matches what was submitted.
            service.runTask(
                "updated L&C details",
                { service.refreshEndOfYear() },
                { matchesExisting(service, summary, lossesAndClaims) }
            )
        }
    }

    private fun isMissingData(service: InvitationService, summary: BusinessSummary): Boolean {
        // If nothing is held for the business, the data counts as missing, which is the state a
        // delete expects.
        val data = service.lossesAndClaimsState.value?.get(summary.businessId) ?: return true
        return !data.hasData()
    }

    private fun matchesExisting(
        service: InvitationService,
        summary: BusinessSummary,
        gs: LossesAndClaimsData
    ): Boolean {
        // If nothing is held for the business, the data counts as not matching, so the refresh
        // does not settle early.
        val existing = service.lossesAndClaimsState.value?.get(summary.businessId) ?: return false
        return existing.matchesSubmission(gs)
    }
}
