/*
 * Serializable request listing service names, where eoriNumber and nino may be omitted when
 * constructing.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class TestUserRequest(
    val serviceNames: List<String>,
    val eoriNumber: String = "",
    val nino: String = "",
)
