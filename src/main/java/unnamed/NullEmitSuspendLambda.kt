/*
 * A suspend function that emits a single null into the collector it is given.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

private class NullEmitSuspendLambda : suspend (FlowCollector<String?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String?>) = collector.emit(null)
}
