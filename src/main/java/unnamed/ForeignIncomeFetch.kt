/*
 * Parses foreign income from a repository as a suspend call; a null repository yields null.
 */
package unnamed

internal class ForeignIncomeFetch : suspend (DataRepository?) -> kotlin.Result<ForeignIncome>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { ForeignIncomeDataModel.parseFrom(it) }
}
