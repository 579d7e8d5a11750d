/*
 * Holds the decoded list of Self Assessment tax calculations HMRC returns, one Calculation per
 * entry.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC "List Self Assessment Tax Calculations" response.
 */
@Serializable
data class TaxCalculations(
    val calculations: List<Calculation>
) {
    /**
     * Period dates and liability may be absent and decode as null; a missing outcome decodes as an
     * empty string.
     */
    @Serializable
    data class Calculation(
        val calculationId: String,
        val calculationTimestamp: String,
        val calculationType: String,
        val fromDate: String? = null,
        val toDate: String? = null,
        val calculationOutcome: String = "",
        val liabilityAmount: Double? = null
    )
}
