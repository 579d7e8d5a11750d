/*
 * Loads other deductions from a repository through OtherDeductionsComparison, and a null
 * repository yields null instead of a Result.
 */
package unnamed

class OtherDeductionsMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<OtherDeductions?>? = when (raw) {
        null             -> null
        else             -> OtherDeductionsComparison.loadOtherDeductions(raw)
    }
}
