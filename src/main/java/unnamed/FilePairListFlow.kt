/*
 * Turns a Flow of ActiveAccount into a Flow of FilePair lists; each collect wraps the downstream
 * collector in a new FilePairListCollector over the source.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.FilePair

public class FilePairListFlow : Flow<List<FilePair>> {
   private val source: Flow<ActiveAccount>

   public constructor(source: Flow<ActiveAccount>) : super()  {
      this.source = source
   }

   public override suspend fun collect(collector: FlowCollector<List<FilePair>>) {
      this.source.collect(FilePairListCollector(collector))
   }
}
