/*
 * Asks the API client for an application token, building the request from the sandbox flag.
 */
package unnamed

import uk.co.norviria.HmrcAppTokenRequest
import uk.co.norviria.HmrcTokenResponse

class AppTokenLambda(
	private val sandbox: Boolean
){
	suspend fun requestAppToken(client: ApiClient): Result<HmrcTokenResponse> =
		client.requestAppToken(HmrcAppTokenRequest(sandbox))
}
