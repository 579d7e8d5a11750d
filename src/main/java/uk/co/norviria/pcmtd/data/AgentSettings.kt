/*
 * Serializable agent settings whose two string fields default to empty.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentSettings(
    val asn: String = "",
    val selectedClientName: String = ""
) {
    /**
     * Empty, but lets other code attach extensions to the companion.
     */
    companion object
}
