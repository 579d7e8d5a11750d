/*
 * Returns the given account state unchanged and ignores the Unit argument.
 */
package unnamed

import unnamed.InvitationService.AccountState

class ValueForwardLambda {
    suspend fun runWith(value: AccountState, unit: Unit): AccountState = value
}
