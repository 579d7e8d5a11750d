/*
 * Routes a selected business and its xml string to a submission state flow built from the
 * invitation flows that fit its business type. A null pair or a business with no type emits a
 * single null. Each typed branch combines a flow derived from the source with a state flow for
 * that type, through a combiner built for that business.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import uk.co.norviria.pcmtd.data.BusinessSummary

/** Picks the result flow that matches the type of the selected business. */
class SummaryTypeFlowSwitch(
    private val invitation: InvitationService
) {
    suspend fun runWith(
        collector: FlowCollector<SubmissionState<out SubmissionKeys>?>,
        pair: Pair<BusinessSummary, String>?
    ) {
        collector.emitAll(
            if (pair == null) flowOf(null)
            else pair.let { (businessSummary, xml) ->
                when (businessSummary.businessType) {
                    BusinessType.SelfEmployment -> combine(
                        MappedFlow(invitation.sourceFlow(), invitation, businessSummary),
                        invitation.storeState,
                        ResultCombiner(invitation, businessSummary, xml)::create
                    )

                    // The inner combine resolves the source again whenever the source or the NI
                    // returns foreign property details change, and those details are null while no
                    // NI returns state is held.
                    BusinessType.ForeignProperty -> combine(
                        combine(
                            invitation.sourceFlow(),
                            invitation.niReturnsState.map { it?.foreignPropertyDetails },
                            ForeignPropertyResolver(invitation, businessSummary)::create
                        ),
                        invitation.foreignPropertyFlow,
                        ForeignResultCombiner(invitation, businessSummary, xml)::create
                    )

                    // Each collection of this flow starts a fresh collection of the source flow,
                    // with AltMappingCollector emitting into it.
                    BusinessType.UkProperty -> combine(
                        flow { invitation.sourceFlow().collect(AltMappingCollector(this, invitation, businessSummary)) },
                        invitation.adjustmentState,
                        AltResultCombiner(invitation, businessSummary, xml)::create
                    )

                    null -> flowOf(null)
                }
            }
        )
    }
}
