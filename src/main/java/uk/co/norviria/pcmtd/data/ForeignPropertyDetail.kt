/*
 * Holds one foreign property's serializable details, and derives a country name from its stored
 * code.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.AgentPaths

/**
 * Foreign property detail.
 */
@Serializable
data class ForeignPropertyDetail(
    val propertyId: String? = null,
    val propertyName: String = "",
    val countryCode: String = "",
    val endDate: String? = null,
    val endReason: String? = null
) {
    /**
     * Recomputed on every call, so the country name is never serialized; only the country code is.
     */
    fun getCountry(): String = AgentPaths.getCountryName(countryCode)

    companion object
}
