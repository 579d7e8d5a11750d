/*
 * Wraps an upstream flow of file changes so each collector receives only the changes that
 * FilteredCollector lets through.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlow(private val upstream: Flow<FileChange>, private val owner: InvitationService) : Flow<FileChange> {
    override suspend fun collect(collector: FlowCollector<FileChange>) {
        val wrapper = FilteredCollector(collector, owner)
        upstream.collect(wrapper)
    }
}
