/*
 * Finds the BusinessDetail for a summary's business in the NI returns state, keyed by businessId.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.NiReturnsState

private class BusinessDetailLookup {
    suspend fun create(summary: BusinessSummary?, niState: NiReturnsState?): BusinessDetail? {
        // Without a business id, this returns null before niState is read.
        val businessId = summary?.businessId ?: return null
        return niState?.businessData?.detailMap?.get(businessId)
    }
}
