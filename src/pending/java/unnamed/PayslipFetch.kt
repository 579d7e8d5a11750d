package unnamed

internal class PayslipFetch : suspend (ResponseData?) -> kotlin.Result<ForeignReliefsResult>? {
    /**
     * A null receiver short-circuits to null; validation runs only on present data.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { ForeignReliefsValidator.validateForeignReliefs(it) }
}
