/*
 * Wraps a downstream collector so each ReturnState it receives is passed on, in order, paired with
 * the same fixed ReturnQuestion.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class FlowPairMapperCollector(
    private val collector: FlowCollector<Pair<ReturnQuestion, ReturnState>>,
    private val question: ReturnQuestion
) : FlowCollector<ReturnState> {
    override suspend fun emit(value: ReturnState) {
        val pair = Pair(question, value)
        collector.emit(pair)
    }
}
