/*
 * Returns the first obligation whose period key equals the given key, or null when the key is null
 * or unmatched.
 */
package unnamed

import uk.co.norviria.pcmtd.data.VatObligations

internal class FindObligationByPeriod {

    suspend operator fun invoke(
        periodKey: String?,
        obligations: VatObligations,
    ): VatObligations.VatObligation? =
        periodKey?.let { key ->
            obligations.obligations.firstOrNull { it.periodKey == key }
        }
}
