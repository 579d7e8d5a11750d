/*
 * Exposes a Flow of ActiveAccount as a Flow of tax-year strings; each collect runs the source
 * through a new BlankDefaultCollector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BlankDefaultFlow : Flow<String> {
   private val source: Flow<ActiveAccount>

   public constructor(source: Flow<ActiveAccount>) : super()  {
      this.source = source
   }

   public override suspend fun collect(collector: FlowCollector<String>) {
      this.source.collect(BlankDefaultCollector(collector))
   }
}
