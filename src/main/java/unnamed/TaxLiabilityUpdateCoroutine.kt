/*
 * Applies a pending set of tax liability adjustments for one NI number and then has the owner wait
 * until refreshed data reflects it. An empty NI number only logs an error. Otherwise a wait state
 * goes out on submitFlow, then a delete or an update call is made, and its Result becomes a
 * Failure or Success emission plus a log line.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class TaxLiabilityUpdateCoroutine(
    private val nino: String,
    private val owner: InvitationService,
    private val logPrefix: String,
    private val pending: TaxLiabilityAdjustments,
    private val tlaId: String,
    private val accessToken: String,
    private val pendingId: String
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (nino.isEmpty()) {
            owner.logError("$logPrefix: NI number is blank")
        } else {
            owner.submitFlow.emit(SubmissionProgress.HmrcWait(owner.testMode()))
            // An empty pending set is treated as a request to remove the adjustments rather than
            // to submit them.
            if (!pending.hasData()) {
                // The third parameter is left at its default value
                val deleteResult = owner.taxApiClient.deleteTaxLiabilityAdjustments(nino, tlaId, accessToken = accessToken)
                // A failed Result takes this branch, so getOrThrow below is reached only after
                // success and does not throw there.
                deleteResult.exceptionOrNull()?.let { failure ->
                    owner.submitFlow.emit(SubmissionProgress.Failure(failure, owner.testMode()))
                    owner.logError("Failed deleting Tax Liability Adjustments for $tlaId with error : ${failure.message}")
                } ?: run {
                    val deletedId = deleteResult.getOrThrow()
                    owner.submitFlow.emit(SubmissionProgress.Success(deletedId, owner.testMode()))
                    owner.logInfo("Deleted Tax Liability Adjustments for $tlaId with ID : $deletedId")
                    // The completion check for a delete passes once the latest result for
                    // pendingId no longer carries data.
                    owner.runTask(
                        description = "deleted TLA details",
                        refresh = { owner.refreshSignal.emit(Unit) },
                        isDone = { isAbsentData(owner, pendingId) }
                    )
                }
            } else {
                // The fourth parameter is left at its default value
                val submitResult = owner.taxApiClient.updateTaxLiabilityAdjustments(nino, tlaId, pending, accessToken = accessToken)
                submitResult.exceptionOrNull()?.let { failure ->
                    owner.submitFlow.emit(SubmissionProgress.Failure(failure, owner.testMode()))
                    owner.logError("Failed submitting Tax Liability Adjustments for $tlaId with error : ${failure.message}")
                } ?: run {
                    val submittedId = submitResult.getOrThrow()
                    owner.submitFlow.emit(SubmissionProgress.Success(submittedId, owner.testMode()))
                    owner.logInfo("Success submitting Tax Liability Adjustments for $tlaId with ID : $submittedId")
                    // The completion check for an update needs the latest result for pendingId to
                    // satisfy matchesExcludingSubmittedOn against pending.
                    owner.runTask(
                        description = "updated TLA details",
                        refresh = { owner.refreshSignal.emit(Unit) },
                        isDone = { isLatestSubmission(owner, pending, pendingId) }
                    )
                }
            }
        }
    }

    /**
     * Returns false when there is no latest result, when it belongs to another ID, or when its
     * Result failed; otherwise it returns the matchesExcludingSubmittedOn outcome.
     */
    private fun isLatestSubmission(service: InvitationService, expected: TaxLiabilityAdjustments, expectedId: String): Boolean {
        return service.latestResult.value
            ?.takeIf { it.first == expectedId }
            ?.second
            ?.getOrNull()
            ?.matchesExcludingSubmittedOn(expected)
            ?: false
    }

    // True unless the latest result for expectedId still holds data
    private fun isAbsentData(service: InvitationService, expectedId: String): Boolean {
        // Example: a success whose hasData() is false gives false != true, so true; another ID or
        // a failed Result gives null != true, also true.
        return service.latestResult.value
            ?.takeIf { it.first == expectedId }
            ?.second
            ?.getOrNull()
            ?.hasData() != true
    }
}
