package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

/**
 * Pairs each ReturnState emitted by the flow with the given ReturnQuestion.
 */
class PairedFlowMapper(
    private val flow: Flow<ReturnState>,
    private val question: ReturnQuestion
) : Flow<Pair<ReturnQuestion, ReturnState>> {
    override suspend fun collect(collector: FlowCollector<Pair<ReturnQuestion, ReturnState>>) {
        // Every collect wraps its own downstream collector and re-collects the source, so values
        // stay unbuffered and ordered.
        val innerCollector = FlowPairMapperCollector(collector, question)
        flow.collect(innerCollector)
    }
}
