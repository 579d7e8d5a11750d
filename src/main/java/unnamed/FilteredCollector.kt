package unnamed

import kotlinx.coroutines.flow.FlowCollector

class FilteredCollector(private val collector: FlowCollector<FileChange>, private val owner: InvitationService) : FlowCollector<FileChange> {
    override suspend fun emit(value: FileChange) {
        // Only pass on changes whose path is the tail of a watched file
        if (owner.watchedFiles.any { it.endsWith(value.path) }) {
            collector.emit(value)
        }
    }
}
