package unnamed

internal class ClaimFetch : suspend (ResponseData?) -> kotlin.Result<MarriageAllowanceResult>? {
    /**
     * A null receiver gives null; only present data reaches the parser.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { MarriageAllowanceParser.fromStore(it) }
}
