package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.StateBenefits
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel

/**
 * combine returns null while either result is null, so a model is built only once both are
 * present.
 */
internal class BenefitsCombiner {
    // Both results are handed on as they are, failures included
    suspend fun combine(
        taxResult: Result<StateBenefitAmendments>?,
        benefitsResult: Result<StateBenefits>?,
    ) =
        if (taxResult != null && benefitsResult != null)
            StateBenefitsDataModel(taxResult, benefitsResult)
        else null
}
