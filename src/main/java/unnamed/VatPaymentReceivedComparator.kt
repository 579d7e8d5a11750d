package unnamed

import java.time.Instant

import uk.co.norviria.pcmtd.data.VatPayments.Payment

class VatPaymentReceivedComparator : Comparator<Payment> {
    /**
     * A payment with no received date counts as the current time, after earlier ones.
     */
    override fun compare(
        a: Payment,
        b: Payment,
    ): Int =
        compareValues(
            DateFormatter.parseDate(a.received ?: Instant.now().toString()),
            DateFormatter.parseDate(b.received ?: Instant.now().toString()),
        )
}
