/*
 * Holds the key data, summary and detail of one selected business together as a single data-class
 * value.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.KeyData

data class SelectedBusinessData(
    val keyData: KeyData,
    val summary: BusinessSummary,
    val detail: BusinessDetail
)
