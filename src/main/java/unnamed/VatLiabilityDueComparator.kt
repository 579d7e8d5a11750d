/*
 * Sorts VAT liabilities by parsed due date, earliest first; a missing due date counts as the
 * current moment.
 */
package unnamed

import java.time.Instant

import uk.co.norviria.pcmtd.data.VatLiabilities.Liability

class VatLiabilityDueComparator : Comparator<Liability> {
    /**
     * One comparison takes now once, so a liability due yesterday sorts before one with no due
     * date.
     */
    override fun compare(
        a: Liability,
        b: Liability,
    ): Int =
        Instant.now().toString().let { now ->
            compareValues(
                DateFormatter.parseDate(a.due ?: now),
                DateFormatter.parseDate(b.due ?: now),
            )
        }
}
