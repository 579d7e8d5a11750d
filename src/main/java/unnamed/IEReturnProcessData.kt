/*
 * Groups a return with its nino, business summary and business name.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.IEReturnDetail

data class IEReturnProcessData(
        val nino: String,
        val uniqueBusinessName: String,
        val businessSummary: BusinessSummary,
        val ieReturn: IEReturnDetail
) {
  /**
   * Built anew on each read from the summary's business id and the return's quarter.
   */
  val returnKey: IEReturnKey
    get() = IEReturnKey(businessSummary.businessId, ieReturn.quarter)
}
