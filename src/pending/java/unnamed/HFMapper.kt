package unnamed

class HFMapper {
    /**
     * Null means no input was supplied; any outcome of loading comes inside the Result.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<HFResult>? = when (raw) {
        null             -> null
        else             -> HGMapperHolder.loadAndValidate(raw)
    }
}
