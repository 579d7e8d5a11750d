/*
 * On every emission, whatever the account, resets the owner's signup, NINO, VRN and error states
 * to null and the supporting flag to false.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ResetStateCollector(private val owner: InvitationService) : FlowCollector<ActiveAccount?> {
    override suspend fun emit(value: ActiveAccount?) {
        owner.clientSignupState.value = null
        owner.vatSignupState.value = null
        owner.ninoState.value = null
        owner.vrnState.value = null
        owner.isSupportingState.value = false
        owner.errorState.value = null
    }
}
