/*
 * Holds one state benefit record for kotlinx serialization, keeping dates as unparsed strings and
 * amounts as nullable doubles.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * Decoding needs benefitType, startDate and benefitId; any other field may be absent and becomes
 * null.
 */
@Serializable
data class StateBenefit(
    val benefitType: String,
    val startDate: String,
    val dateIgnored: String? = null,
    val submittedOn: String? = null,
    val amountBeforeTax: Double? = null,
    val benefitId: String,
    val endDate: String? = null,
    val amount: Double? = null,
    val taxPaid: Double? = null
)
