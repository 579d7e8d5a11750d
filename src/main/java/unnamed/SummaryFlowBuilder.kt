/*
 * Emits losses-and-claims comparisons for a business summary and its xml string: a null pair
 * yields one null, otherwise a mapped result flow and the held losses-and-claims state are merged
 * by a SummaryMergeLambda.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import uk.co.norviria.pcmtd.data.BusinessSummary

class SummaryFlowBuilder(
    private val invitation: InvitationService
) {
    suspend fun runWith(collector: FlowCollector<LossesAndClaimsComparison?>, pair: Pair<BusinessSummary, String>?) {
        // The held state is looked up by business id, and the id is paired with the outcome, so id
        // "A" with a held map lacking "A" gives "A" to null.
        collector.emitAll(
            if (pair == null) flowOf<LossesAndClaimsComparison?>(null)
            else pair.let { (businessSummary, xml) ->
                combine(
                    MappedResultFlow(invitation.sourceFlow(), invitation, businessSummary),
                    // A business read with nothing held has an empty HMRC side; one not read yet has none.
                    invitation.lossesAndClaimsState.map { held ->
                        businessSummary.businessId to held?.takeIf { businessSummary.businessId in it }?.let { Result.success(it[businessSummary.businessId] ?: LossesAndClaimsData()) }
                    },
                    SummaryMergeLambda(businessSummary, xml, invitation)
                )
            }
        )
    }
}
