/*
 * Maps each nullable ActiveAccount to its nino for a string collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

public class StringMappingCollector : FlowCollector<ActiveAccount?> {
   private val collector: FlowCollector<String>

   public constructor(collector: FlowCollector<String>) : super()  {
      this.collector = collector
   }

   private suspend fun emitString(value: ActiveAccount?): Unit {
      var nino: String? = if (value != null) value.nino else null
      // Both a null account and a null nino end up as "", so the downstream String collector never
      // receives null.
      if (nino == null) {
         nino = "";
      }

      val target: FlowCollector<String> = this.collector;
      target.emit(nino);
   }

   public override suspend fun emit(value: ActiveAccount?): Unit {
      this.emitString(value)
   }
}
