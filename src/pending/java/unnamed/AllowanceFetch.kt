package unnamed

internal class AllowanceFetch : suspend (ResponseData?) -> kotlin.Result<InsurancePoliciesResult>? {
    /**
     * Null receiver yields null; parsing happens only when data is present.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { InsurancePoliciesParser.parseInsurancePolicies(it) }
}
