/*
 * Requests one business's cumulative self-employment period from the tax API client, logs the
 * outcome, and pairs the Result with that business id.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.BusinessSummary

class SeSubmissionFetcher(
    private val summary: BusinessSummary,
    private val appModel: InvitationService,
    private val data: BusinessData,
) {
    suspend fun CoroutineScope.fetchSubmission(): Pair<String, Result<SelfEmploymentPeriod>> {
        val result = appModel.taxApiClient.fetchSelfEmploymentCumulative(data.keyData.nino, summary.businessId, data.keyData.taxYear)
        // A success logs at info level with description and tax year; a failure logs its exception
        // as a warning and is still returned, not thrown.
        when {
            result.isSuccess -> {
                Log.i { "Received SE Period Submission for ${summary.description} (${summary.businessId}) and ${data.keyData.taxYear}"  }
            }
            result.isFailure -> Log.w(result.exceptionOrNull()) {"Failed to get SE Period Submission for ${summary.businessId}"}
        }
        return Pair(summary.businessId, result)
    }
}
