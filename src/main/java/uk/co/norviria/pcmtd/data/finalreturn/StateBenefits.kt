/*
 * Serializable holder for two optional state-benefit lists, both defaulting to null.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

@Serializable
data class StateBenefits(
    val stateBenefits: List<StateBenefit>? = null,
    val customerAddedStateBenefits: List<StateBenefit>? = null,
)
