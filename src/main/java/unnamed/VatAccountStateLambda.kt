/*
 * Wraps non-null VAT obligations in a VatAccountState; null obligations give null.
 */
package unnamed

import uk.co.norviria.pcmtd.data.VatAccountState
import uk.co.norviria.pcmtd.data.VatObligations

class VatAccountStateLambda {
    suspend fun runMap(obligations: VatObligations?): VatAccountState? =
        if (obligations != null) VatAccountState(obligations) else null
}
