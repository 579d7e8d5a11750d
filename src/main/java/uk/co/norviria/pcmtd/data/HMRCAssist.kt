/*
 * A decoded HMRC Self Assessment Assist report: nino and taxYear are required, while messages may
 * be absent and each carries an optional action and links.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC Self Assessment Assist report for one calculation.
 */
@Serializable
data class HMRCAssist(
    val messages: List<Message>? = null,
    val nino: String,
    val taxYear: String
) {
    @Serializable
    data class Message(
        val title: String,
        val body: String,
        val action: String? = null,
        val links: List<Link>? = null
    ) {
        @Serializable
        data class Link(val title: String, val url: String)
    }
}
