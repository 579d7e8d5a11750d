package unnamed

class HOMapper {
    /**
     * A null repository yields null rather than a Result holding a ChargeRecordSet.
     */
    suspend operator fun invoke(raw: DataRepository?): Result<ChargeRecordSet>? = when (raw) {
        null             -> null
        else             -> HPMapperHolder.parseResponse(raw)
    }
}
