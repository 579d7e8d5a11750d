/*
 * Wraps a downstream collector and passes on only those updates whose download URL MtdController
 * accepts as an installer file.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.updater.UpdateDetails

internal class UpdateFilterCollector(
    private val collector: FlowCollector<List<UpdateDetails>?>,
    private val mtd: MtdController
) : FlowCollector<List<UpdateDetails>?> {

    override suspend fun emit(value: List<UpdateDetails>?) {
        // A null list is forwarded as null.
        val filteredList = value?.filter { mtd.isInstallerFile(it.downloadUrl) }
        collector.emit(filteredList)
    }
}
