/*
 * Collects licence-blocked events and, for each one, shows a subscription message built from the
 * event's status and accounting date plus the service's current licence state.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class LoadingFlowCollector(
    private val invitation: InvitationService,
    private val panelOpen: MutableState<Boolean>,
) : FlowCollector<InvitationService.LicenceBlocked> {
    override suspend fun emit(value: InvitationService.LicenceBlocked) {
        invitation.showMessage(
            subscriptionMessage(value.licenceStatus, invitation.licenceState.value, value.accountingDate),
        )
        // The panel is opened only after the message has been handed to the service.
        panelOpen.value = true
    }
}
