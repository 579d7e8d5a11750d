/*
 * Serializable record of one test agent's login credentials and account details.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped during decoding instead of causing an error.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class TestAgent(
    val userId: String,
    val password: String,
    val userFullName: String,
    val emailAddress: String,
    val agentServicesAccountNumber: String,
)
