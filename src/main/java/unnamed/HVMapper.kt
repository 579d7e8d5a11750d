package unnamed

class HVMapper {
    /**
     * Shares HSMapperHolder with HTMapper but calls parseOverridePpd instead of parseNonPpd.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<PropertyDisposals>? = when (raw) {
        null             -> null
        else             -> ResidentialDisposalsResult.parseOverridePpd(raw)
    }
}
