/*
 * BusinessData comes straight back without suspending; the Unit argument is ignored.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessData

/** Returns [data] unchanged. */
internal class BusinessDataPassThroughStage {
    suspend fun invokeWithData(data: BusinessData, unit: Unit): BusinessData = data
}
