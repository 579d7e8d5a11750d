/*
 * Parses state benefit amendments from a repository with StateBenefitsDataModel.parseAmendments,
 * and a null repository gives null instead of a Result.
 */
package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel

class StateBenefitsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<StateBenefitAmendments>? = when (raw) {
        null             -> null
        else             -> StateBenefitsDataModel.parseAmendments(raw)
    }
}
