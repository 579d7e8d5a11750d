/*
 * Builds a HighIncomeChildBenefitResult from two Result lookups, returning null unless both are
 * present; a failed Result still counts as present.
 */
package unnamed

import kotlin.Result

internal class CombineHighIncomeChildBenefitResults {
    fun combine(incomeResult: Result<HighIncomeChildBenefit>?, iseIncomeResult: Result<HighIncomeChildBenefit>?): HighIncomeChildBenefitResult? {
        if (incomeResult != null && iseIncomeResult != null) {
            return HighIncomeChildBenefitResult(incomeResult, iseIncomeResult)
        }
        return null
    }
}
