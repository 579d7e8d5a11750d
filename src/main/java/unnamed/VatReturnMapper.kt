/*
 * Builds a VatReturn result for the held obligation by passing it, with the given repository, to
 * VatObligationRecord.
 */
package unnamed

import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatReturn

class VatReturnMapper(private val obligation: VatObligations.VatObligation) {
    fun mapToVatReturn(repository: DataRepository): Result<VatReturn> {
        return VatObligationRecord.buildVatReturn(repository, obligation)
    }
}
