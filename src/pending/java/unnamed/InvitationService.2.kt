package unnamed

import kotlinx.coroutines.CoroutineScope

class InvitationService {
    private fun matchesStored(allowances: AnnualAllowAndAdjust): Boolean {
        val stored = storeState.value ?: return false
        // A missing store or a failed stored result counts as no match.
        return stored.second.getOrNull()?.matchesPeriod(allowances) ?: false
    }

    private fun isStoreEmpty(): Boolean {
        val value = storeState.value
        // Comparing with != true also makes a failed stored result count as empty.
        return value == null || value.second.getOrNull()?.hasData() != true
    }

    private class SelfEmploymentSyncCoroutine(
        private val context: InvitationService,
        private val niNumber: String,
        private val label: String,
        private val businessId: String,
        private val allowances: AnnualAllowAndAdjust,
        private val subject: String,
        private val periodEnd: String
    ) {
        suspend fun runInScope(scope: CoroutineScope) {
            // Both checks return before any signal is emitted, so the caller gets no HmrcWait or
            // Failure here. Only an empty string is rejected; whitespace passes.
            if (niNumber.isEmpty()) {
                context.logError("$label: NI number is blank")
                return
            }
            if (businessId.isEmpty()) {
                context.logError("$label: No valid business id")
                return
            }
            // HmrcWait is emitted before either request, so it always precedes the Success or
            // Failure emitted for this run.
            context.signals.emit(
                SubmitStatus.HmrcWait(
                    context.testMode()
                )
            )
            // Without data the stored adjustments and allowances are deleted instead of submitted
            if (!allowances.hasData()) {
                val delete =
                    context.client.postOtherDeductions(
                        niNumber,
                        businessId,
                        subject,
                        null,
                        periodEnd
                    )
                val err = delete.exceptionOrNull()
                if (err != null) {
                    context.signals.emit(SubmitStatus.Failure(err, context.testMode()))
                    context.logError("Failed deleting Self Employment Adjustments and Allowances for $subject with error : ${err.message}")
                    return
                }
                // This cannot throw, because a failed result already returned above.
                val del = delete.getOrThrow()
                context.signals.emit(SubmitStatus.Success(del, context.testMode()))
                context.logInfo("Deleted Employment Adjustments and Allowances for $subject with ID : $del")
                // The check passes when the store is null, its stored result failed, or it holds
                // no data.
                context.syncStore(
                    "updated SE AAA details",
                    EmitDeleteSignal(context),
                    { context.isStoreEmpty() }
                )
                return
            }
            val create = context.client.fetchSelfEmploymentAnnual(
                niNumber,
                businessId,
                subject,
                allowances,
                null,
                periodEnd
            )
            val submitError = create.exceptionOrNull()
            if (submitError != null) {
                context.signals.emit(SubmitStatus.Failure(submitError, context.testMode()))
                context.logError("Failed submitting Self Employment Adjustments and Allowances for $subject with error : ${submitError.message}")
                return
            }
            val createdId = create.getOrThrow()
            context.signals.emit(SubmitStatus.Success(createdId, context.testMode()))
            context.logInfo("Success submitting Self Employment Adjustments and Allowances for $subject with ID : $createdId")
            // The check passes only when the store holds a successful result whose matchesPeriod
            // accepts the submitted allowances.
            context.syncStore(
                "updated SE AAA details",
                EmitUpdateSignal(context),
                { context.matchesStored(allowances) }
            )
        }
    }

    class RefreshSignalLambdaA(
        private val context: InvitationService
    ) {
        suspend fun runSuspend() {
            context.refreshSignals.emit(Unit)
        }
    }


    class RefreshSignalLambdaB(
        private val context: InvitationService
    ) {
        suspend fun runSuspend() {
            context.refreshSignals.emit(Unit)
        }
    }


}
