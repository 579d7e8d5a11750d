/*
 * Sends one period's foreign property adjustments and allowances to the tax API, or deletes that
 * period's annual entry when the adjustment holds no data. The NI number and business id must pass
 * their empty checks first. After that, submitFlow gets HmrcWait, then Failure or Success, each
 * carrying testMode(). Both paths log the outcome. On success, runTask gets a refresh-emitting
 * lambda and a check on foreignPropertyAnnualState: isMissingData after a delete, isSameAdjustment
 * after a submit.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal class ForeignPropertySyncLambda(
    private val niNumber: String,
    private val viewModel: AppModel,
    private val label: String,
    private val businessId: String,
    private val adjustment: PropertyAllowances,
    private val periodKey: String,
    private val token: String
) {
    suspend fun runSuspend() {
        // An empty id logs and returns before HmrcWait, so submitFlow sees nothing for this run.
        if (niNumber.isEmpty()) {
            viewModel.logError("${label}: NI number is blank")
            return
        }

        if (businessId.isEmpty()) {
            viewModel.logError("${label}: No valid business id")
            return
        }

        // Emitted before either API call, so waiting is reported while the request runs.
        viewModel.submitFlow.emit(SubmissionProgress.HmrcWait(viewModel.testMode()))

        // No adjustment data: the annual entry is deleted instead of submitted
        if (!adjustment.hasData()) {
            val result = viewModel
                 .taxApiClient
                 .deletePropertyAnnual(
                 niNumber,
                 businessId,
                 periodKey
                )

            // A failure emits Failure and returns, so no refresh is requested.
            result.exceptionOrNull()?.let { throwable ->
                viewModel.submitFlow.emit(SubmissionProgress.Failure(throwable, viewModel.testMode()))

                viewModel.logError(
                 "Failed deleting Foreign Property Adjustments and Allowances for $periodKey with error : ${throwable.message}"
                )
                return
            }

            // exceptionOrNull() was null, so getOrThrow() returns the correlation id without
            // throwing.
            val correlationId = result.getOrThrow()

            viewModel.submitFlow.emit(SubmissionProgress.Success(correlationId, viewModel.testMode()))

            viewModel.logInfo(
             "Deleted Foreign Property Adjustments and Allowances for $periodKey with ID : $correlationId"
            )

            // Reached only after a successful delete; the check is true when the annual state is
            // null or has no data.
            viewModel.runTask(
             "updated FP AAA details",
                { DeleteRefreshSignalLambda(viewModel).runSuspend() },
                {
                    isMissingData(viewModel)
                }
            )

            // Keeps the delete path from falling through to the submit call below.
            return
        }

        // Uses the "foreign" type string and the getDataStruct() payload, with the same ids and
        // periodKey as the delete.
        val result = viewModel
             .taxApiClient
             .submitPropertyAnnual(
                 "foreign",
                 niNumber,
                 businessId,
                 periodKey,
                 adjustment.getDataStruct()
                )

        result.exceptionOrNull()?.let { throwable ->
            viewModel.submitFlow.emit(SubmissionProgress.Failure(throwable, viewModel.testMode()))

            viewModel.logError(
                 "Failed submitting Foreign Property Adjustments and Allowances for $periodKey with error : ${throwable.message}"
            )
            return 
        }

        val correlationId = result.getOrThrow()
        
        viewModel.submitFlow.emit(SubmissionProgress.Success(correlationId, viewModel.testMode()))
        
        viewModel.logInfo(
            "Success submitting Foreign Property Adjustments and Allowances for $periodKey with ID : $correlationId"
        )

        // Uses the same task label as the delete path; the check compares the current state with
        // the adjustment just sent.
        viewModel.runTask(
         "updated FP AAA details",
            {
                SubmitRefreshSignalLambda(viewModel).runSuspend()
            },
            { isSameAdjustment(viewModel, adjustment) }
        )
    }


    private fun isSameAdjustment(
        viewModel: AppModel,
        adjustment: PropertyAllowances
    ): Boolean {
        // No state counts as not matching.
        return viewModel
         .foreignPropertyAnnualState
         .value
         ?.matchesPeriod(adjustment)
         ?: false
    }

    /**
     * For example, a null state or one whose hasData() is false both yield true.
     */
    private fun isMissingData(viewModel: AppModel): Boolean {
        val currentEntry = viewModel
         .foreignPropertyAnnualState
         .value

        return (currentEntry == null || !currentEntry.hasData())
    }
}
