package unnamed

/**
 * Result combining user-stored and HMRC-held foreign
 * dividend data.
 *
 * @param dataDividends foreign dividends from the user's data,
 * @param hmrcDividends foreign dividends held by HMRC
 */
class ForeignDividendsResult(
    private val dataDividends: Result<ForeignDividendsIncome?>,
    private val hmrcDividends: Result<ForeignDividendsIncome?>
)
: StatusFlags
{
    companion object Factory {
        /**
         * Create from DataRepository.
         */
        fun create( store: DataRepository ): Result<ForeignDividendsIncome?> {
            val resultIn = store.findData( ReturnSection.FOREIGN_DIVIDENDS )
            if ( resultIn.isFailure ) {
                // The !! cannot throw here, because isFailure guarantees that an exception is
                // present.
                return Result.failure( resultIn.exceptionOrNull()!! )
            }

            // Unlike the other results, an empty struct still gives success(records), never
            // success(null). Validation always runs.
            return try {
                val inputValues = resultIn.getOrThrow()
                val records = ForeignDividendsIncome( )
                val writer = StructWriter( records.dataStruct )
                for ( inputValue in inputValues ) {
                    val result = writer.writeValues( inputValue.first, inputValue.second )
                    if ( result is PageResult.AddFailure ) {
                        throw result.error
                    }
                }

                // Drop empty lists
                if ( records.foreignDividends.isEmpty( ) ) {
                    // The empty foreignDividend list is removed before getValidationError runs.
                    records.dataStruct.removeDataValue( "foreignDividend" )
                }

                if ( records.dividendsAbroad.isEmpty( ) ) {
                    // The empty dividendIncomeReceivedWhilstAbroad list is removed before
                    // getValidationError runs.
                    records.dataStruct.removeDataValue( "dividendIncomeReceivedWhilstAbroad" )
                }

                // Non-null text means the records are invalid. It is rethrown and caught below as
                // a failure.
                val error = records.validationError
                if ( error != null ) {
                    throw IllegalArgumentException( error )
                }
                else {
                    Result.success( records )
                }
            } catch ( e: Throwable ) {
                // Writer errors, validation errors and anything else thrown all end up as
                // Result.failure.
                Result.failure( e )
            }
        }
    }

    /**
     * Dividends entered by the user.
     */
    fun getDataDividends( ): Result<ForeignDividendsIncome?> = dataDividends

    /**
     * HMRC-held foreign dividends.
     */
    fun getHmrcDividends( ): Result<ForeignDividendsIncome?> = hmrcDividends

    /**
     * Check if data matches HMRC held data.
     *
     * Excludes submittedOn timestamp from comparison.
     */
    fun isDataConsistent( ): Boolean {

        //True if both are empty
        if ( hasNoDividends( ) ) return true

        // A null or failed user result against non-empty HMRC records yields false.
        return dataDividends.getOrNull( )?.dataStruct
                ?.isDataMatch( hmrcDividends.getOrNull( )?.dataStruct,
                listOf( "submittedOn" ) ) == true
    }

    /**
     * Get error message from data extraction, if any.
     */
    fun getDataError( ): String? = dataDividends.exceptionOrNull()?.message

    /**
     * Get error message from HMRC extraction, if any.
     */
    fun getHmrcError( ): String? = hmrcDividends.exceptionOrNull()?.message

    /**
     * Get note text from HMRC extraction (submittedOn timestamp).
     */
    fun getHmrcNote( ): String? = hmrcDividends.getOrNull()?.submittedOn


    /**
     * Check if both local and HMRC dividends are empty.
     */
    fun hasNoDividends(): Boolean {
        // A failed or null result counts as empty here. Two failures therefore report no
        // dividends, and isDataConsistent returns true.
        return ( dataDividends.getOrNull()?.isEmpty ?: true )
            && ( hmrcDividends.getOrNull()?.isEmpty ?: true )
    }

    /**
     * True if data from the user's source was
     * read.
     *
     * @see [isValid] for check on HMRC data.
     */
    override val isComplete: Boolean get() = dataDividends.getOrNull()?.isEmpty == false


    /**
     * True if HMRC returned data.
     *
     * @see [isComplete] for check on data
     * entered by user.
     */
    override val isValid: Boolean get() = hmrcDividends.getOrNull()?.isEmpty == false

    /**
     * Check if data matches HMRC held data.
     *
     * Excludes submittedOn timestamp from comparison.
     */
    override val isMatched: Boolean get() = isDataConsistent( )
}
