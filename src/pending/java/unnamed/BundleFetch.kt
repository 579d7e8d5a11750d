package unnamed

internal class BundleFetch : suspend (ResponseData?) -> kotlin.Result<ForeignIncomeDS>? {
    /**
     * Returns null for a null receiver; parsing runs only on present data.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { ForeignIncomeDataModel.parseFrom(it) }
}
