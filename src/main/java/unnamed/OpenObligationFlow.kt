package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.VatObligations

/**
 * The state of an open obligation: for each data source loaded, the return built from its VAT named
 * ranges (or VAT_RETURNS table), or why it could not be built.
 */
class OpenObligationFlow(
    private val source: Flow<DataRepository>,
    private val obligation: VatObligations.VatObligation,
    private val invitation: InvitationService,
) : Flow<ObligationState?> {
    override suspend fun collect(collector: FlowCollector<ObligationState?>) {
        source.collect { repository ->
            val built = VatReturnMapper(obligation).mapToVatReturn(repository)
            built.exceptionOrNull()?.let { invitation.logWarning("VAT return for ${obligation.period}: ${it.message?.trim()}") }
            collector.emit(VatObligationRecord(obligation, built, null))
        }
    }
}
