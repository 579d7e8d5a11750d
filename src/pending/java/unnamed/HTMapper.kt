package unnamed

class HTMapper {
    /**
     * Returns null for a null repository, otherwise the parse Result as returned.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<HTResult>? = when (raw) {
        null             -> null
        else             -> HSMapperHolder.parseNonPpd(raw)
    }
}
