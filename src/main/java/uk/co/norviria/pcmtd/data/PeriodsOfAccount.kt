/*
 * Serializable model with a required periods-of-account flag, plus optional submittedOn and
 * date-range fields that may be missing when decoded.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class PeriodsOfAccount(
    val submittedOn: String? = null,
    val periodsOfAccount: Boolean,
    val periodsOfAccountDates: List<PeriodOfAccountDate>? = null,
) {
    /**
     * Dates stay as raw strings, and nothing here parses them or checks that start comes before
     * end.
     */
    @Serializable
    data class PeriodOfAccountDate(
        val startDate: String,
        val endDate: String,
    )
}
