/*
 * Produces a two-step flow for one VAT obligation: first a record with no return, then one that
 * carries the fetched return result.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.VatObligations

/** The state of a fulfilled obligation: HMRC's copy of its return. */
typealias FulfilledObligationBody = ObligationFlowLambda

class ObligationFlowLambda(private val obligation: VatObligations.VatObligation, private val invitationService: InvitationService) :
    suspend (FlowCollector<in VatObligationRecord>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<in VatObligationRecord>) = runCollect(collector)

    suspend fun runCollect(collector: FlowCollector<in VatObligationRecord>) {
        // This first emission lets collectors show the obligation before the return request
        // completes.
        collector.emit(VatObligationRecord(obligation, null, null))
        val account = invitationService.activeAccount().value
        // With no active account, the VRN falls back to an empty string and the fetch still runs.
        val vrn = account?.vrn ?: ""
        val returnResult = invitationService.fetchVatReturn(vrn, obligation)
        collector.emit(VatObligationRecord(obligation, null, returnResult))
    }
}
