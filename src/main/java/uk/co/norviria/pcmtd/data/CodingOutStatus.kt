/*
 * Serializable record whose fields all have defaults, so decoding accepts missing keys;
 * optOutIndicator defaults to false.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingOutStatus(
    val processingDate: String? = null,
    val nino: String? = null,
    val taxYear: String? = null,
    val optOutIndicator: Boolean = false
)
