/*
 * After suspending for three seconds, sets the service's state to the account's tax year.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun delayedStateUpdater(service: InvitationService, account: ActiveAccount) {
    delay(3000.milliseconds)
    service._state.value = account.taxYear
}
