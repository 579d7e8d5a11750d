/*
 * Runs OtherExpensesComparison.loadAndValidate on a repository, and a missing repository yields
 * null rather than a Result.
 */
package unnamed

class OtherExpensesMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<OtherExpensesClaims?>? = when (raw) {
        null             -> null
        else             -> OtherExpensesComparison.loadAndValidate(raw)
    }
}
