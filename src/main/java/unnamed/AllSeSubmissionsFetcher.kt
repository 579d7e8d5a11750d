/*
 * Fetches a self-employment period for every business summary concurrently, starting one
 * SeSubmissionFetcher per summary within the caller's coroutine scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import uk.co.norviria.pcmtd.data.BusinessData

class AllSeSubmissionsFetcher(
    private val data: BusinessData,
    private val appModel: InvitationService,
) {
    /**
     * awaitAll waits for every fetch, then toMap keys results by business id, keeping the later
     * result if ids repeat.
     */
    suspend fun CoroutineScope.fetchAll(): Map<String, Result<SelfEmploymentPeriod>> = data.seSummaries.map { summary ->
            async { SeSubmissionFetcher(summary, appModel, data).run { fetchSubmission() } }
    }.awaitAll().toMap()
}
