/*
 * Pairs a summary with an id, or returns null when the summary is null.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

private class SummaryIdPairer {
    suspend fun create(summary: BusinessSummary?, id: String): Pair<BusinessSummary, String>? =
        summary?.let { Pair(it, id) }
}
