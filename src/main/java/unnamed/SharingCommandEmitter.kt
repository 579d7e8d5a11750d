/*
 * Turns each (subscriber count, account index) pair into a sharing command and keeps the last
 * index in a shared IntRef between calls. Any subscribers start sharing. With none, a changed
 * index stops and resets the replay cache at once; otherwise STOP follows a stopDelay wait.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand

data class SharingCommandEmitter(
    val lastIndex: Ref.IntRef,
    val stopDelay: Duration
) : suspend (FlowCollector<SharingCommand>, Pair<Int, Int>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SharingCommand>, counts: Pair<Int, Int>) {
        val (subscriberCount, accountIndex) = counts
        // A changed index means the cached value belongs to another account
        val replayCacheNeedsUpdating = accountIndex != lastIndex.element
        lastIndex.element = accountIndex

        when {
            // Subscribers take priority over an index change: (2, 5) after index 3 emits START,
            // but 5 is still recorded.
            subscriberCount > 0 -> collector.emit(SharingCommand.START)
            replayCacheNeedsUpdating -> collector.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
            else -> {
                delay(stopDelay)
                collector.emit(SharingCommand.STOP)
            }
        }
    }
}
