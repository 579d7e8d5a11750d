package unnamed

import kotlin.Pair
import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Pairs a [BusinessSummary] with a name to produce a [Pair].
 *
 * Returns null if [summary] is null.
 */
internal class BusinessSummaryPairer {
    fun pairWithName(summary: BusinessSummary?, name: String): Pair<BusinessSummary, String>? {
        // Only a null summary yields null; the name is never checked.
        return if (summary != null) summary to name else null
    }
}
