/*
 * Exposes a Flow of nullable ActiveAccount as a Flow of nino strings; each collect runs the source
 * through a new StringMappingCollector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class StringMappedFlow : Flow<String> {
   private val source: Flow<ActiveAccount?>

   public constructor(source: Flow<ActiveAccount?>) : super()  {
      this.source = source
   }

   public override suspend fun collect(collector: FlowCollector<String>) {
      this.source.collect(StringMappingCollector(collector))
   }
}
