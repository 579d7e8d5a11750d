/*
 * Wraps each DataRepository from an upstream flow in a VatObligationRecord for one fixed
 * obligation. It converts the value through invitationService with that obligation's
 * VatReturnMapper.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcmtd.data.VatObligations

class ObligationMappingCollector(
    private val collector: FlowCollector<VatObligationRecord>,
    private val obligation: VatObligations.VatObligation,
    private val invitationService: InvitationService
): FlowCollector<DataRepository> {
    /**
     * A new VatReturnMapper is built on every emit, and the record's third field is always null.
     */
    override suspend fun emit(value: DataRepository)  {
        collector.emit(
            VatObligationRecord(
                obligation,
                invitationService.convertData(value, VatReturnMapper(obligation)::mapToVatReturn),
                null
            )
        )
    }
}
