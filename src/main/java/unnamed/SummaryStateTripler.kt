/*
 * Packs the ActiveAccount, BusinessSummary and NiReturnsState arguments, nulls kept, into one
 * Triple in that order, dropping the Unit argument.
 */
package unnamed

import kotlin.Triple
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.NiReturnsState

internal class SummaryStateTripler {
  suspend operator fun invoke(
    item: ActiveAccount?,
    first: BusinessSummary?,
    second: NiReturnsState?,
    ignored: Unit?
  ): Triple<ActiveAccount?, BusinessSummary?, NiReturnsState?> = Triple(item, first, second)
}
