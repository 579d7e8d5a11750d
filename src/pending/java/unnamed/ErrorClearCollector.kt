/*
 * Resets the owner's status text on every emitted session, ignoring the session itself.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ErrorClearCollector(private val owner: InvitationService) : FlowCollector<AccountSession> {
    override suspend fun emit(value: AccountSession) {
        owner.setStatus("")
    }
}
