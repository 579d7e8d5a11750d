package unnamed

class HHMapper {
    /**
     * A missing repository short-circuits to null and parsing is never attempted.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<HHResult>? = when (raw) {
        null             -> null
        else             -> HIMapperHolder.parseOtherReliefs(raw)
    }
}
