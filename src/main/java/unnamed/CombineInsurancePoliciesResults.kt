/*
 * Wraps the life and pension Result values in an InsurancePoliciesResult, or yields null when
 * either is missing.
 */
package unnamed

import kotlin.Result

internal class CombineInsurancePoliciesResults {
    fun combine(life: Result<InsurancePoliciesIncome>?, pension: Result<InsurancePoliciesIncome>?): InsurancePoliciesResult? {
        if (life != null && pension != null) {
            return InsurancePoliciesResult(life, pension)
        }
        return null
    }
}
