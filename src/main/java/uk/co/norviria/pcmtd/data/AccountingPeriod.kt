package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when either date is absent.
 */
@kotlinx.serialization.Serializable
data class AccountingPeriod(
    val periodStartDate: String = "", val periodEndDate: String = ""
)
