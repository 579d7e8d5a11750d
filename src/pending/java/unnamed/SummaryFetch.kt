package unnamed

internal class SummaryFetch : suspend (DataRepository?) -> kotlin.Result<ForeignDividendsResult>? {
    /**
     * A null receiver yields null rather than a failure; only present data is parsed.
     */
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { ForeignDividendsFactory.create(it) }
}
