/*
 * Picks the selected business's summary from the business data and pairs it with the key data and
 * that business's detail.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.BusinessDetail

class BusinessSummaryLookup {
    suspend fun runWith(selected: BusinessDetail?, data: BusinessData?): SelectedBusinessData? {
        val detail = selected
        val businessData = data ?: return null
        val summaries = businessData.summaries ?: return null
        // With no selected business the match is against null, so only a summary whose businessId
        // equals null can match.
        val summary = summaries.firstOrNull { it.businessId == detail?.businessId } ?: return null
        return SelectedBusinessData(
            keyData = businessData.keyData,
            summary = summary,
            detail = businessData.detailMap[summary.businessId] ?: return null
        )
    }
}
