/*
 * Each collection of this flow collects the account source anew and passes every account to a
 * PairingCollector, which emits its data source pairs with its nino.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.FilePair

class FilePairFlow(
    private val source: Flow<ActiveAccount>
) : Flow<Pair<List<FilePair>, String>> {

    override suspend fun collect(collector: FlowCollector<Pair<List<FilePair>, String>>) {
        source.collect(PairingCollector(collector))
    }
}
