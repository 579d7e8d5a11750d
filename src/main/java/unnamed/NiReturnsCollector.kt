/*
 * Saves the active client's settings with a new NI returns state whenever it differs, doing
 * nothing when there is no active account or client.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.pcmtd.data.NiReturnsState

class NiReturnsCollector(private val owner: InvitationService) : FlowCollector<NiReturnsState> {
    override suspend fun emit(value: NiReturnsState) {
        val activeAccount = owner.activeAccount().value ?: return
        val settings = activeAccount.client ?: return
        if (settings.niState != value) {
            // lastUsedDays is the current epoch time in whole days, e.g. 86,400,000 ms gives 1.
            val update =
                settings.copy(niState = value, lastUsedDays = Clock.System.now().toEpochMilliseconds().milliseconds.inWholeDays.toInt())
            owner.settingsRepository.saveActiveClient(update, activeAccount)
        }
    }
}
