/*
 * Returns the given BusinessData as is, whatever the Unit argument.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessData

internal class BusinessDataPassThrough {
  suspend fun invokeWith(data: BusinessData, unit: Unit): BusinessData = data
}
