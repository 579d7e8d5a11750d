/*
 * Loads and validates other income from a repository, and maps a null repository to null.
 */
package unnamed

class OtherIncomeMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<OtherIncome?>? = when (raw) {
        null             -> null
        else             -> OtherIncomeComparison.loadAndValidate(raw)
    }
}
