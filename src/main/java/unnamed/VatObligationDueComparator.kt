/*
 * Sorts VAT obligations by their parsed due dates, earliest first.
 */
package unnamed

import uk.co.norviria.pcmtd.data.VatObligations.VatObligation

class VatObligationDueComparator : Comparator<VatObligation> {
    /**
     * Each due string is parsed again on every comparison, with no fallback value.
     */
    override fun compare(
        a: VatObligation,
        b: VatObligation,
    ): Int =
        compareValues(
            DateFormatter.parseDate(a.due),
            DateFormatter.parseDate(b.due),
        )
}
