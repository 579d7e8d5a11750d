/*
 * Stores a changed VAT account state on the active client's settings, returning early when no
 * active account or client is present.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.VatAccountState

class VatAccountCollector(private val owner: InvitationService) : FlowCollector<VatAccountState> {
    override suspend fun emit(value: VatAccountState) {
        val activeAccount = owner.activeAccount().value ?: return
        val settings = activeAccount.client ?: return
        // Equal states skip the save, so no redundant write happens.
        if (settings.vatState != value) {
            val update = settings.copy(vatState = value)
            owner.settingsRepository.saveActiveClient(update, activeAccount)
        }
    }
}
