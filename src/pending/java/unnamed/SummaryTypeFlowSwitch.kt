package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import uk.co.norviria.pcmtd.data.BusinessSummary

/** Picks the result flow that matches the type of the selected business. */
class SummaryTypeFlowSwitch(
    private val invitation: InvitationService
) {
    suspend fun runWith(
        collector: FlowCollector<ResultWrapper<out SubmissionKeys>?>,
        pair: Pair<BusinessSummary, String>?
    ) {
        // A null pair emits a single null and completes instead of producing an empty flow.
        collector.emitAll(
            if (pair == null) flowOf(null)
            else pair.let { (businessSummary, xml) ->
                when (businessSummary.businessType) {
                    BusinessType.SelfEmployment -> combine(
                        SelfEmploymentPairsFlow(invitation.sourceFlow(), invitation, businessSummary),
                        InvitationService.selfEmploymentFlow(invitation),
                        ResultCombiner(businessSummary, xml, invitation)
                    )

                    // Source and agent values are first resolved into one value, which is then
                    // combined with the foreign property flow, so nothing emits until all three
                    // flows have.
                    BusinessType.ForeignProperty -> combine(
                        combine(
                            invitation.sourceFlow(),
                            InvitationService.agentFlow(invitation),
                            ForeignPropertyResolver(invitation, businessSummary)
                        ),
                        InvitationService.foreignPropertyFlow(invitation),
                        ForeignResultCombiner(businessSummary, xml, invitation)
                    )

                    BusinessType.UkProperty -> combine(
                        UkPropertyPairsFlow(invitation.sourceFlow(), invitation, businessSummary),
                        InvitationService.ukPropertyFlow(invitation),
                        AltResultCombiner(businessSummary, xml, invitation)
                    )

                    // A business with no type emits a single null, just like a missing pair.
                    null -> flowOf(null)
                }
            }
        )
    }
}
