/*
 * Serializable holder for a single quarterly period type string, stored under a fixed serial name.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("uk.co.norviria.pcmtd.network.HMRCService.putQuarterlyPeriodType.QuarterlyTypeChoice")
data class QuarterlyTypeChoice(
    val quarterlyPeriodType: String,
) {
    companion object
}
