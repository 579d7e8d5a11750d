package unnamed

class HNMapper {
    /**
     * No submission is built when the repository is null; null is returned instead.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<HNResult>? = when (raw) {
        null             -> null
        else             -> HMMapperHolder.buildSubmission(raw)
    }
}
