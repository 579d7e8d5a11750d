package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Taxpayer identifiers and tax year.
 */
@Serializable
data class KeyData(
    val nino: String,
    val vrn: String,
    val taxYear: String
) {
    /**
     * Empty but declared, so extension functions can target KeyData.Companion alongside the
     * generated serializer().
     */
    companion object
}
