package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.VatObligations

class ObligationFlowLambda(private val obligation: VatObligations.VatObligation, private val invitationService: InvitationService) {
    suspend fun runCollect(collector: FlowCollector<in VatObligationRecord>) {
        // The obligation is emitted first with no return, so collectors can show it before the
        // fetch finishes.
        collector.emit(VatObligationRecord(obligation, null, null))
        // The cast throws if the state is non-null but not an ActiveAccount.
        val account = invitationService.accountStateFlow.value as ActiveAccount?
        val vrn = account?.vrn ?: ""
        val returnResult = invitationService.fetchVatReturn(vrn, obligation)
        collector.emit(VatObligationRecord(obligation, null, returnResult))
    }
}
