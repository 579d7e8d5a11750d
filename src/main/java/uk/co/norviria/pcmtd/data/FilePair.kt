/*
 * Serializable pair of fileName and encPassword strings, both defaulting to empty, so decoding
 * accepts absent keys.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class FilePair(
    val fileName: String = "",
    val encPassword: String = ""
)
