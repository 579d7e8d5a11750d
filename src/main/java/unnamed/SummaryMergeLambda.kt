/*
 * Merges a current result with an invitation pair into a LossesAndClaimsComparison, tagged with a
 * fixed summary and label.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class SummaryMergeLambda(
	private val summary: BusinessSummary,
	private val label: String,
	private val invitationService: InvitationService,
): suspend (Result<LossesAndClaimsData>, Pair<String, Result<LossesAndClaimsData>?>) -> LossesAndClaimsComparison {
	override suspend fun invoke(
		current: Result<LossesAndClaimsData>,
		invitation: Pair<String, Result<LossesAndClaimsData>?>,
	): LossesAndClaimsComparison {
		// InvitationService.resolve turns the pair, whose result may be null, into the value
		// passed alongside current.
		val effective = InvitationService.resolve(invitationService, pair = invitation, summary = summary)
		return LossesAndClaimsComparison(summary, label, current, effective)
	}
}
