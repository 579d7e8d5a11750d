/*
 * Sorts VAT payments by parsed received date, earliest first; a missing date counts as the current
 * moment.
 */
package unnamed

import java.time.Instant

import uk.co.norviria.pcmtd.data.VatPayments.Payment

class VatPaymentReceivedComparator : Comparator<Payment> {
    /**
     * Both missing dates in one comparison share the same now, so they compare as equal.
     */
    override fun compare(
        a: Payment,
        b: Payment,
    ): Int =
        Instant.now().toString().let { now ->
            compareValues(
                DateFormatter.parseDate(a.received ?: now),
                DateFormatter.parseDate(b.received ?: now),
            )
        }
}
