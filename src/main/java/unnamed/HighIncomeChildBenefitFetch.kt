/*
 * Validates high income child benefit data from a repository as a suspend call; a null repository
 * yields null.
 */
package unnamed

internal class HighIncomeChildBenefitFetch : suspend (DataRepository?) -> kotlin.Result<HighIncomeChildBenefit?>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { HighIncomeChildBenefitResult.validateHighIncomeChildBenefit(it) }
}
