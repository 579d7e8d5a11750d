/*
 * Emits NI returns states for one business: with no business it emits a single null, otherwise it
 * feeds three views of the invitation's NI returns state to a builder made from that business.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.NiReturnsState

/** Emits the NI returns state for the given business data, or null while there is none. */
class BusinessStateCombiner(
    private val invitation: InvitationService
) {
    suspend fun runWith(collector: FlowCollector<NiReturnsState?>, data: BusinessData?) {
        // combine emits nothing until each view has a value, so states lacking return details or a
        // final obligation are skipped, while missing foreign property details become empty and
        // never hold output back.
        collector.emitAll(
            if (data == null) flowOf(null)
            else combine(
                invitation.niReturnsState.map { it?.ieReturnDetailsMap }.filterNotNull(),
                invitation.niReturnsState.map { it?.foreignPropertyDetails.orEmpty() },
                invitation.niReturnsState.map { it?.finalObligation }.filterNotNull(),
                NiReturnsStateBuilder(data)
            )
        )
    }
}
