package unnamed

class PensionChargesMapper {
    /**
     * A null repository yields null rather than a Result holding PensionCharges.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<PensionCharges>? = when (raw) {
        null             -> null
        else             -> PensionChargesResult.parseResponse(raw)
    }
}
