/*
 * Emits tax liability results for a string pair: a null pair yields one null, otherwise a mapped
 * source flow and the latest result are merged by a TaxHeaderCombiner.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class StringPairFlowBuilder(
    private val invitation: InvitationService
) {
    /**
     * The call suspends until the chosen flow completes.
     */
    suspend fun runWith(collector: FlowCollector<TaxLiabilityResult?>, pair: Pair<String, String>?) {
        collector.emitAll(
            if (pair == null) flowOf(null)
            else pair.let { (first, second) ->
                // the combiner takes the pair's values in reverse order
                combine(
                    MappedFlow2(invitation.sourceFlow(), invitation),
                    invitation.latestResult,
                    TaxHeaderCombiner(second, first)
                )
            }
        )
    }
}
