/*
 * Lazily maps a flow of DataRepository values to VatObligationRecords for one obligation. Nothing
 * runs until collect is called, and each collection subscribes to the upstream flow again.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcmtd.data.VatObligations

class ObligationMappingFlow(
    private val flow: Flow<DataRepository>,
    private val obligation: VatObligations.VatObligation,
    private val invitationService: InvitationService
    ): Flow<VatObligationRecord> {
    override suspend fun collect(collector: FlowCollector<VatObligationRecord>)  {
        // Each upstream value passes through ObligationMappingCollector before reaching the given
        // collector.
        flow.collect(ObligationMappingCollector(
            collector = collector,
            obligation = obligation,
            invitationService = invitationService
        ))
    }
}
