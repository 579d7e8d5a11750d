/*
 * Validates the source name and calculation id, reports a wait state, runs the posting block once,
 * and turns its Result into a Success or Failure progress event plus a log line. On success it
 * hands a follow-up task to the owner's runTask with a SharedFlowEmitter. The owner's submitFlow
 * and reportSectionState are shared with it, and testMode is read for each event.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal class SubmitAdjustmentsAction(
    private val owner: InvitationService,
    private val sourceName: String,
    private val label: String,
    private val calculationId: String,
    private val block: suspend () -> Result<PostResult>,
    private val adjustmentId: String,
) {
    suspend fun runOn(scope: CoroutineScope) {
        // Checks run in order, so a blank source is reported before the calculation id, and
        // nothing is emitted or posted.
        if (sourceName.isEmpty()) {
            owner.logError("$label: NI number is blank")
            return
        }
        if (calculationId.isEmpty()) {
            owner.logError("$label: No valid calculation id")
            return
        }
        // Emitted before block runs, so collectors see a wait state even when the post then fails.
        owner.submitFlow.emit(SubmissionProgress.HmrcWait(owner.testMode()))
        // Only a successful Result reaches runTask; a failure emits Failure and logs, firing no
        // signals.
        block().fold(
            onSuccess = { response ->
                val correlationId = response.correlationId
                owner.submitFlow.emit(SubmissionProgress.Success(correlationId, owner.testMode()))
                owner.logInfo("Posted $adjustmentId Business Source Adjustments for $calculationId with ID : $correlationId")
                owner.runTask(
                    "$adjustmentId BSAS adjustments",
                    SharedFlowEmitter(owner)::runSuspend,
                ) {
                    // True when no state is loaded, or it belongs to this calculation and has sales text
                    owner.reportSectionState.value?.let { update ->
                        update.sourceName != calculationId ||
                            !update.hasSalesText
                    } != true
                }
            },
            onFailure = {
                owner.submitFlow.emit(SubmissionProgress.Failure(it, owner.testMode()))
                owner.logError("Failed submitting $adjustmentId Business Source Adjustments for $calculationId with error : ${it.message}")
            },
        )
    }
}
