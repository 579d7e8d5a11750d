/*
 * Serializable pair of taxed and untaxed UK interest amounts, both defaulting to zero when absent.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

@Serializable
data class UKSavingsAccountAnnualSummary(
    val taxedUkInterest: Double = 0.0,
    val untaxedUkInterest: Double =0.0
)
