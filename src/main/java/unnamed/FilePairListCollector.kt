/*
 * Adapts a collector of FilePair lists to accept ActiveAccount values, forwarding each account's
 * dataSourcePairs downstream.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.FilePair

public class FilePairListCollector : FlowCollector<ActiveAccount> {
   private val collector: FlowCollector<List<FilePair>>

   public constructor(collector: FlowCollector<List<FilePair>>) : super()  {
      this.collector = collector
   }

   /**
    * The list is emitted directly with no filtering, so an empty list still reaches downstream.
    */
   private suspend fun emitList(value: ActiveAccount): Unit {
      return this.collector.emit(value.dataSourcePairs)
   }

   public override suspend fun emit(value: ActiveAccount): Unit {
      return this.emitList(value)
   }
}
