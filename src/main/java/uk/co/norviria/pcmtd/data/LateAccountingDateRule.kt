package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC Business Details "Retrieve Late Accounting Date Rule" response for one business.
 */
@Serializable
data class LateAccountingDateRule(
    val disapply: Boolean,
    val eligible: Boolean,
    val taxYearOfElection: String? = null,
    val taxYearElectionExpires: String? = null
)
