/*
 * Holds an accounting period's start and end as strings, serialized under the keys start and end.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@kotlinx.serialization.Serializable
data class AccountingPeriod(
    @SerialName("start") val periodStartDate: String = "", @SerialName("end") val periodEndDate: String = ""
)
