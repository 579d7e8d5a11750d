package unnamed

internal class ReliefFetch : suspend (ResponseData?) -> kotlin.Result<HighIncomeChildBenefitResult>? {
    /**
     * Null input returns null rather than a failed Result; otherwise it validates.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { HighIncomeChildBenefitValidator.validateHighIncomeChildBenefit(it) }
}
