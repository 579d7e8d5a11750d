/*
 * Builds foreign-property quarterly updates for one business, returning null when no business data
 * is given or the business is not a foreign property.
 */
package unnamed

import kotlin.Result

public class ForeignPropertyResolver2 {
  public suspend operator fun invoke(
    foreignPropResult: Result<ForeignPropertyPeriod>?,
    businessMap: Map<String, Result<ForeignPropertyPeriod>>?,
    businessData: IEReturnProcessData?,
  ): ForeignPropertyQuarterlyUpdates? {
    if (businessData==null) return null
    return if (businessData.businessSummary.isForeignProperty()) {
      // A business missing from the map counts as a successful empty result
      val businessResponse = businessMap?.let {
        // A null map leaves businessResponse null rather than an empty success.
        businessMap[businessData.businessSummary.businessId] ?: kotlin.Result.success(null)
      }
      ForeignPropertyQuarterlyUpdates(businessData, foreignPropResult, businessResponse)

    } else {
      null
    }
  }
}
