/*
 * Holds serializable sign-up details, with UNKNOWN and empty-string defaults so absent fields
 * still decode, and derives authority from the status.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class SignupDetail(
    val status: SignupStatus = SignupStatus.UNKNOWN,
    val agentType: String = "",
    val knownFact: String = "",
    val invitationRequestId: String = "",
    val clientType: String = "",
    val clientIdType: String = ""
) {
    @Serializable
    enum class SignupStatus { UNKNOWN, READY_FOR_INVITE, INVITED, ACCEPTED, REJECTED, CANCELLED, DEAUTHORISED, EXPIRED, PARTIAL_AUTH }
    
    /**
     * True only for ACCEPTED or PARTIAL_AUTH; every other status, including UNKNOWN, gives false.
     */
    val hasAuthority: Boolean
        get() = status == SignupStatus.ACCEPTED || status == SignupStatus.PARTIAL_AUTH
}
