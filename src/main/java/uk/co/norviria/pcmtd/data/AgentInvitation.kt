/*
 * Holds one agent invitation record read through kotlinx.serialization and derives an id, a
 * readable summary and a signup status from its fields.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentInvitation(
    val _links: Links,
    val service: List<String>,
    val arn: String,
    val created: String,
    val updated: String? = null,
    val expiresOn: String? = null,
    val status: String,
    val clientActionUrl: String? = null,
    val agentType: String? = null
) {
    val inviteId: String
        get() {
            // For an href ending "/invites/AB12" this gives "AB12"; if the href has no slash, the
            // whole href is returned.
            return _links.self.href.substringAfterLast("/") // Extract ID from href
        }
    val description: String
        get() {
            // For services ["A", "B"], no agentType and status "Pending", this gives "A, B with
            // status Pending".
            return service.joinToString(", ") + (if (agentType != null) " as $agentType" else "") + " with status ${status}"
        }

    val signupStatus: SignupDetail.SignupStatus
        get() {
            // Matching is case-sensitive; "Pending" maps to INVITED and any unlisted status maps
            // to UNKNOWN.
            return when (status) {
                "Accepted" -> SignupDetail.SignupStatus.ACCEPTED
                "PartialAuth" -> SignupDetail.SignupStatus.PARTIAL_AUTH
                "Cancelled" -> SignupDetail.SignupStatus.CANCELLED
                "Rejected" -> SignupDetail.SignupStatus.REJECTED
                "Expired" -> SignupDetail.SignupStatus.EXPIRED
                "Pending" -> SignupDetail.SignupStatus.INVITED
                "Deauthorised" -> SignupDetail.SignupStatus.DEAUTHORISED
                else -> {
                    SignupDetail.SignupStatus.UNKNOWN
                }
            }
        }

    @Serializable
    data class Links(
        val self: Self
    )

    @Serializable
    data class Self(
        val href: String
    )
}
