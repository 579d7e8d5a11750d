/*
 * Asks the given client for an app token, passing whether this client is in sandbox mode.
 */
package unnamed

import kotlin.Result

import uk.co.norviria.HmrcAppTokenRequest
import uk.co.norviria.HmrcTokenResponse

internal suspend fun PublicApiClient.requestAppTokenLambda(client: ApiClient): Result<HmrcTokenResponse> = client.requestAppToken(HmrcAppTokenRequest(isSandbox(), true))
