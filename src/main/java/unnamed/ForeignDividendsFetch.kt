/*
 * Suspend function object that builds the foreign dividends result from a repository, or gives
 * null without one.
 */
package unnamed

internal class ForeignDividendsFetch : suspend (DataRepository?) -> kotlin.Result<ForeignDividendsIncome?>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { ForeignDividendsResult.create(it) }
}
