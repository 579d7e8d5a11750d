package unnamed

import io.ktor.http.Headers

/**
 * Result of a POST: the response headers, body text and request URL, with
 * accessors for the correlation id, receipt id and location headers.
 */
data class PostResult(
	val headers: Headers,
	val bodyText: String,
	val url: String
)
{
	/**
	 * A missing header gives a fixed placeholder message rather than null, as do the two accessors
	 * below.
	 */
	val correlationId: String get() = headers[ "X-CorrelationId" ] ?: "No correlation id returned"
	val receiptId: String get() = headers[ "Receipt-ID" ] ?: "No receipt id returned"
	val location: String get() = headers[ "Location" ] ?: "No location returned"
}
