package unnamed

/**
 * Wraps TaxLiabilityResult.fromRepository so convertData can take a function reference.
 */
object ResultConverter {
    fun convert(repository: DataRepository): Result<TaxLiabilityAdjustments> {
        return TaxLiabilityResult.fromRepository(repository)
    }
}
