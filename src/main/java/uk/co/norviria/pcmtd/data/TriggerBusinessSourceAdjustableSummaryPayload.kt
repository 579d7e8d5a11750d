/*
 * Serializable payload combining a nested accounting period, a business type and a business
 * identifier, all held as plain strings.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class TriggerBusinessSourceAdjustableSummaryPayload(
    val accountingPeriod: AccountingPeriod,
    val typeOfBusiness: String,
    val businessId: String
) {
    /**
     * Encoded as a nested object; dates are not parsed or checked here.
     */
    @Serializable
    data class AccountingPeriod(
        val startDate: String,
        val endDate: String
    )
}
