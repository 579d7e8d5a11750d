package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.FilePair

/** Forwards each account as a pair of its data source files and its NI number. */
class PairingCollector(
    private val collector: FlowCollector<Pair<List<FilePair>, String>>
) : FlowCollector<ActiveAccount> {
    override suspend fun emit(value: ActiveAccount) {
        // Each emitted pair has the source list first and the nino second.
        collector.emit(value.dataSourcePairs to value.nino)
    }
}
