/*
 * Carries a failed HMRC token response; isInvalidGrant flags a 400 whose body contains the quoted
 * invalid_grant.
 */
package unnamed

import io.ktor.http.HttpStatusCode

class HmrcTokenException(
    val status: HttpStatusCode,
    val body: String
) : Exception("HMRC token request failed: $status - $body") {
    val isInvalidGrant: Boolean
        get() = status == HttpStatusCode.BadRequest &&
                body.contains("\"invalid_grant\"")
}
