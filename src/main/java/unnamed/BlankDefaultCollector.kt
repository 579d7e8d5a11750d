/*
 * Maps each incoming ActiveAccount to its tax year and forwards it downstream, using
 * DateFormatter.currentTaxYear() when the stored one is blank.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

public class BlankDefaultCollector : FlowCollector<ActiveAccount> {
   private val collector: FlowCollector<String>

   public constructor(collector: FlowCollector<String>) : super()  {
      this.collector = collector
   }

   private suspend fun emitBlank(value: ActiveAccount): Unit {
      // Whitespace-only values such as "  " count as blank too.
      val taxYear: String = value.taxYear
      // A blank tax year is replaced by the default one
      this.collector.emit(if (taxYear.isBlank()) DateFormatter.currentTaxYear() else taxYear)
   }

   public override suspend fun emit(value: ActiveAccount): Unit {
      this.emitBlank(value)
   }
}
