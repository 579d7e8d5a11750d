package unnamed

internal class SummaryFetch : suspend (ResponseData?) -> kotlin.Result<ForeignDividendsResult>? {
    /**
     * A null receiver yields null rather than a failure; only present data is parsed.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { ForeignDividendsFactory.create(it) }
}
