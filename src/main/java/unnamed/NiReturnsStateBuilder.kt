/*
 * Holds a fixed BusinessData and acts as a suspend function that builds an NiReturnsState. Its
 * inputs are the returns keyed by string, the foreign property details and an optional final
 * declaration obligation.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessData
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.NiReturnsState

internal class NiReturnsStateBuilder(
	private val businessData: BusinessData,
) : suspend (Map<String, List<IEReturnDetail>>, List<ForeignPropertyDetail>, FinalDeclarationObligation?) -> NiReturnsState {
	override suspend fun invoke(
		returnsByKey: Map<String, List<IEReturnDetail>>,
		foreignProperties: List<ForeignPropertyDetail>,
		obligation: FinalDeclarationObligation?,
	): NiReturnsState = NiReturnsState(businessData, foreignProperties, returnsByKey, obligation)
}
