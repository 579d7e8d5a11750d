/*
 * Builds a partnership income submission from a repository, and a null repository yields null
 * instead of a Result.
 */
package unnamed

class PartnershipIncomeMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<PartnershipIncome>? = when (raw) {
        null             -> null
        else             -> PartnershipIncomeComparison.buildSubmission(raw)
    }
}
