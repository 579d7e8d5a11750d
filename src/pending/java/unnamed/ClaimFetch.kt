package unnamed

internal class ClaimFetch : suspend (DataRepository?) -> kotlin.Result<MarriageAllowanceResult>? {
    /**
     * A null receiver gives null; only present data reaches the parser.
     */
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { MarriageAllowanceParser.fromStore(it) }
}
