package unnamed

class HOMapper {
    /**
     * A null repository yields null rather than a Result holding a ChargeRecordSet.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<PensionCharges>? = when (raw) {
        null             -> null
        else             -> PensionChargesResult.parseResponse(raw)
    }
}
