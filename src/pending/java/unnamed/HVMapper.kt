package unnamed

class HVMapper {
    /**
     * Shares HSMapperHolder with HTMapper but calls parseOverridePpd instead of parseNonPpd.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<HVResult>? = when (raw) {
        null             -> null
        else             -> HSMapperHolder.parseOverridePpd(raw)
    }
}
