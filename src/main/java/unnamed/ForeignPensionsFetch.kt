/*
 * Same shape for foreign pensions: a null repository yields null, otherwise the parsed result is
 * returned.
 */
package unnamed

internal class ForeignPensionsFetch : suspend (DataRepository?) -> kotlin.Result<ForeignPensionIncome>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { ForeignPensionDataModel.parseFrom(it) }
}
