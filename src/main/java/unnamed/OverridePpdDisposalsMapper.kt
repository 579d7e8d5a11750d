package unnamed

class OverridePpdDisposalsMapper {
    /**
     * Like NonPpdDisposalsMapper, but calls parseOverridePpd instead of parseNonPpd.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<PropertyDisposals>? = when (raw) {
        null             -> null
        else             -> ResidentialDisposalsResult.parseOverridePpd(raw)
    }
}
