/*
 * Ranks business summaries by exact type string: self-employment, then UK property, then all
 * others. Summaries of equal rank compare as 0, so a stable sort keeps their input order.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

class BusinessSummaryComparator : Comparator<BusinessSummary> {
    override fun compare(
        a: BusinessSummary,
        b: BusinessSummary,
    ): Int {
        // Self-employment first, then UK property, then everything else
        fun rank(it: BusinessSummary) =
            when (it.typeOfBusiness) {
                "self-employment" -> 0
                "uk-property" -> 1
                else -> 2
            }
        return compareValues(rank(a), rank(b))
    }
}
