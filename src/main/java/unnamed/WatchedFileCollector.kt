/*
 * Logs each watched-file change, then emits Unit on the owner's refreshSignal.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.common.log.Log

class WatchedFileCollector(private val owner: InvitationService) : FlowCollector<FileChange> {
    override suspend fun emit(value: FileChange) {
        Log.i { "Watched file ${value.path} has ${value.kind}" }
        owner.refreshSignal.emit(Unit)
    }
}
