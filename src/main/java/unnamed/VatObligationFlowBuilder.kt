/*
 * Emits obligation state for a VAT obligation: null gives one null, a fulfilled one runs
 * FulfilledObligationBody as a flow body, and an open one is followed through the source flow.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import uk.co.norviria.pcmtd.data.VatObligations

class VatObligationFlowBuilder(
    private val invitation: InvitationService
) {
    suspend fun runWith(
        collector: FlowCollector<ObligationState?>,
        obligation: VatObligations.VatObligation?
    ) {
        collector.emitAll(
            when {
                // The null check must come first so the smart cast lets the later branches read
                // fulfilled.
                obligation == null -> flowOf(null)
                obligation.fulfilled -> flow(FulfilledObligationBody(obligation, invitation))
                else -> OpenObligationFlow(invitation.sourceFlow(), obligation, invitation)
            }
        )
    }
}
