package unnamed

internal class MarriageAllowanceFetch : suspend (DataRepository?) -> kotlin.Result<MarriageAllowanceData?>? {
    /**
     * A null receiver gives null; only present data reaches the parser.
     */
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { MarriageAllowanceResult.fromStore(it) }
}
