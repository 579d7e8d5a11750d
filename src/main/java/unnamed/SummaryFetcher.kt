/*
 * Holds one business summary and fetches its losses and claims data from the given repository as a
 * Result.
 */
package unnamed

import kotlin.Result
import uk.co.norviria.pcmtd.data.BusinessSummary

internal class SummaryFetcher(private val summary: BusinessSummary) {
    fun fetch(repository: DataRepository): Result<LossesAndClaimsData> {
        return LossesAndClaimsComparison.fetchLossesAndClaims(repository, summary)
    }
}
