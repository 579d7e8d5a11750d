package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.IEReturnKey
import unnamed.IEReturnProcessData

/**
 * The income tax (NI number) side of a client: its businesses, foreign properties, quarterly
 * returns per business id and the final declaration obligation. Kept in ClientSettings.
 */
@Serializable
data class NiReturnsState(
    val businessData: BusinessData? = null,
    val foreignPropertyDetails: List<ForeignPropertyDetail> = emptyList(),
    val ieReturnDetailsMap: Map<String, List<IEReturnDetail>>? = null,
    val finalObligation: FinalDeclarationObligation? = null
) {
    /**
     * As VatAccountState.obligationsToShow, for one business: the latest fulfilled return, then the
     * earliest open one; either is left out when there is none.
     */
    fun getIEDetailsToShow(businessId: String?): List<IEReturnDetail> {
        val details = ieReturnDetailsMap?.get(businessId) ?: return emptyList()
        return listOfNotNull(
            details.filter { it.isFulfilled() }.maxByOrNull { it.quarter },
            details.filter { it.isOpen() }.minByOrNull { it.quarter }
        )
    }

    /**
     * Where a cumulative update of the business starts: its first quarter's start in the year (not only of the
     * returns shown), so every quarter and amendment runs from the year's start; null when no quarter is known.
     */
    fun cumulativeStart(businessId: String?): String? = ieReturnDetailsMap?.get(businessId)?.minOfOrNull { it.periodStartIso }

    /**
     * The return for the key's business and quarter with what processing it needs; null when the
     * business or that quarter is unknown.
     */
    fun resolve(key: IEReturnKey): IEReturnProcessData? {
        val data = businessData ?: return null
        val summary = data.summaries.firstOrNull { it.businessId == key.businessId } ?: return null
        val ieReturn = ieReturnDetailsMap?.get(key.businessId)?.firstOrNull { it.quarter == key.quarter } ?: return null
        return IEReturnProcessData(data.keyData.nino, data.displayNames[key.businessId] ?: key.businessId, summary, ieReturn)
    }
}
