package unnamed

internal class ProfileFetch : suspend (ResponseData?) -> kotlin.Result<ForeignPensionDS>? {
    /**
     * Missing data gives null, not a failed Result; present data is parsed.
     */
    override suspend fun invoke(receiver: ResponseData?) =
        receiver?.let { ForeignPensionDataModel.parseFrom(it) }
}
