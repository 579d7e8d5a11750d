package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class CombinedPairsFlow(
    private val flows: Array<Flow<Pair<ReturnQuestion, ReturnState>>>,
) : Flow<FinalReturnState> {

    // Emits a state built from the latest pair of every flow, keyed by question.
    override suspend fun collect(collector: FlowCollector<FinalReturnState>) {
        // Nothing is emitted until every flow has emitted once, and an empty array emits nothing.
        // A repeated question keeps the state from the later flow.
        collector.emitAll(
            combine(flows.asIterable()) { pairs -> FinalReturnState(pairs.toMap()) }
        )
    }
}
