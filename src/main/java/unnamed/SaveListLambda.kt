/*
 * Asks the invitation service's MTD controller to create a test user from the given names.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal class SaveListLambda(
	private val invitationService: InvitationService,
	private val names: List<String>
) {
	suspend fun runInScope(scope: CoroutineScope) {
		invitationService.mtdController().createTestUser(names)
	}
}
