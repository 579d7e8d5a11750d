package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class LoadingFlowCollector(
    private val invitation: InvitationService,
    private val panelOpen: MutableState<Boolean>,
) : FlowCollector<AccountEvent> {
    override suspend fun emit(value: AccountEvent) {
        invitation.showAccountLabel(
            buildAccountLabel(value.accountType, invitation.activeAccount.value, value.label),
        )
        // The panel is set open after every event's label is shown, even when already open.
        panelOpen.value = true
    }
}
