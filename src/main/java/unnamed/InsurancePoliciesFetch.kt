/*
 * Parses insurance policies income from a repository as a suspend function; a null repository
 * yields null.
 */
package unnamed

internal class InsurancePoliciesFetch : suspend (DataRepository?) -> kotlin.Result<InsurancePoliciesIncome>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { InsurancePoliciesResult.parseInsurancePolicies(it) }
}
