/*
 * Prepares the HMRC client for the current account. With no account it sets up an app-only client.
 * Otherwise it clears cached status and loads the account's saved tokens or empty ones. All state
 * lives on the shared MtdController. With saved tokens it then tests authority; without them it
 * marks auth as pending.
 */
package unnamed

import uk.co.norviria.common.log.Log
import unnamed.MtdController.AuthState

internal class ConnectSetupAction(
    private val mtd: MtdController
) {

    suspend fun runSetup(account: ActiveAccount?) {
        if (account == null) {
            Log.i { "Active account is null so connecting to App Only HMRC service" }
            mtd.hmrcAuthStatusState.value = null
            val result = mtd.hmrcClient.setUpAppClient()
            // A failure is only reported as an error event, and the method still returns normally.
            if (result.isFailure) {
               AppMessage.emitError(mtd.eventsSink, "Failed to setup app restricted client")
            }
            return
        }
        val accountName = account.topLevelAccount.name
        val settingsName = account.client?.name ?: ""

        // Reset connection state flags
        mtd.itsaStatusState.value = null
        mtd.hmrcAuthStatusState.value = null
        mtd.authStateState.value = AuthState.UNKNOWN

        // Attempt to use saved refresh token
        if (account.topLevelAccount.encRefreshToken.isNotEmpty()) {
            Log.i { "Initializing HMRC client for $accountName with saved tokens" }
            mtd.hmrcClient.setTokens(
                accountId = accountName,
                refreshToken = account.topLevelAccount.encRefreshToken,
                accessToken = account.topLevelAccount.encAccessToken,
                clientId = settingsName
            )
            mtd.testHmrcAuthority(account, true)
        } else {
            // No saved token, so the account needs a grant
            Log.i { "Initializing empty HMRC client for $accountName (needs grant)" }
            mtd.hmrcClient.setTokens(
                accountId = accountName,
                refreshToken = "",
                accessToken = "",
                clientId = settingsName
            )
            // PENDING replaces the UNKNOWN set above, signalling that a grant is still needed.
            mtd.authStateState.value = AuthState.PENDING
        }
    }
}
