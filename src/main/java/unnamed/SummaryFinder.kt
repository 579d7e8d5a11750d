/*
 * Finds the business summary named by a navigation section that refers to a business by id.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.NiReturnsState

class SummaryFinder {
    suspend fun runWith(state: NiReturnsState?, section: NavSection?): BusinessSummary? {
        // Any other kind of section, a null business id or missing state gives null, as does an id
        // with no summary.
        val request = section as? NavSection.BusinessRefId ?: return null
        val businessId = request.businessId ?: return null
        val businessState = state ?: return null
        return businessState.businessData?.summaries
            ?.firstOrNull { it.businessId == businessId }
    }
}
