package unnamed

import kotlin.Result

/**
 * Combines results from two investment reliefs lookups into an [InvestmentReliefsResult].
 *
 * Returns null if [existing] or [venture] result is null.
 */
internal class CombineInvestmentReliefsResults {
    fun combine(existing: Result<InvestmentReliefs>?, venture: Result<InvestmentReliefs>?): InvestmentReliefsResult? {
        return if (existing != null && venture != null) {
            // A failed Result is kept as it is; only a missing result gives null.
            InvestmentReliefsResult(existing, venture)
        } else {
            null
        }
    }
}
