package unnamed

import uk.co.norviria.pcmtd.data.BusinessData

internal class BusinessDataPassthroughTwo {
    // Keeps the business data and ignores the trigger value
    suspend operator fun invoke(businessData: BusinessData, unit: Unit): BusinessData {
        // Returns the same instance passed in; no copy is made here.
        return businessData
    }
}
