package unnamed

/**
 * Combined result of submitted disclosures data.
 *
 * Contains both the disclosures as entered by the user and the
 * disclosures as held by HMRC. Provides consistency checks
 * between the two (excluding submittedOn timestamp).
 */
class DisclosuresResult(
    private val dataDisclosuresRes: Result<Disclosures?>,
    private val hmrcDisclosuresRes: Result<Disclosures?>
)
    : StatusFlags
{
    companion object Factory {
        /**
         * Create from DataRepository.
         */
        fun create(store: DataRepository): Result<Disclosures?> {
            // A failed store read is passed on as it is, and the record is never built.
            val resultIn = store.findData( ReturnSection.DISCLOSURES )
            if ( resultIn.isFailure ) {
                // The !! cannot throw here, because isFailure guarantees that an exception is
                // present.
                return Result.failure( resultIn.exceptionOrNull()!! )
            }

            return try {
                val inputValues = resultIn.getOrThrow()
                val disclosures = Disclosures( )
                val writer = StructWriter( disclosures.dataStruct )
                for ( inputValue in inputValues ) {
                    val result = writer.writeValues( inputValue.first, inputValue.second )
                    if ( result is PageResult.AddFailure ) {
                        throw result.error
                    }
                }

                // Only an explicit false removes class2Nics. A null class2Nics, or a null flag,
                // leaves the struct unchanged. The removal happens before hasData is checked, so
                // the flag does not count toward it.
                if ( disclosures.class2Nics?.class2VoluntaryContributions == false ) {
                    disclosures.dataStruct.removeDataValue( "class2Nics" )
                }

                // An empty struct becomes success(null) rather than a failure. Validation runs
                // only when data is present.
                val result =
                    if ( disclosures.hasData( ) ) {
                        val error = disclosures.validate()
                        if ( error != null ) {
                            throw IllegalArgumentException( error )
                        }
                        disclosures
                    }
                    else null

                Result.success( result )
            } catch ( e: Throwable ) {
                Result.failure( e )
            }

        }

    }

    // A failed result reads as null here. Use getDataError to tell a failure apart from no data.
    fun getDataDisclosures( ): Disclosures? = dataDisclosuresRes.getOrNull()

    fun getHmrcDisclosures( ): Disclosures? = hmrcDisclosuresRes.getOrNull()


    fun getDataError( ): String? = dataDisclosuresRes.exceptionOrNull()?.message

    fun getHmrcError( ): String? = hmrcDisclosuresRes.exceptionOrNull()?.message


    /**
     * Check if data matches HMRC held data.
     *
     * Excludes submittedOn timestamp from comparison.
     */
    fun isMatching( ): Boolean {
    // True if there is no user data and HMRC holds none
        if ( getDataDisclosures( ) == null
            && getHmrcDisclosures( )?.hasData( ) != true )
        {
            return true
        }

        // When the user data is null but HMRC holds data, this yields false. Only submittedOn is
        // left out of the match.
        return getDataDisclosures( )?.dataStruct
            ?.isDataMatch( getHmrcDisclosures( )?.dataStruct,
                listOf( "submittedOn" )
            ) == true
    }

    /**
     * Get submitted timestamp from HMRC data.
     */
    fun getSubmittedOn( ): String? =
        getHmrcDisclosures( )?.submittedOn?.let { DateFormatter.formatDate( it ) }

    /**
     * True if either the data or the HMRC disclosures hold data.
     */
    fun hasNoData( ): Boolean =
        ( getDataDisclosures( )?.hasData( ) ?: false )
            || ( getHmrcDisclosures( )?.hasData( ) ?: false )

    /**
     * True if data from the user's source was
     * read.
     *
     * @see [isValid] for check on HMRC data.
     */
    override val isComplete: Boolean get() = getDataDisclosures( )?.hasData( ) ?: false

    /**
     * True if HMRC returned data.
     *
     * @see [isComplete] for check on data
     * entered by user.
     */
    override val isValid: Boolean get() = getHmrcDisclosures( )?.hasData( ) ?: false

    /**
     * Check if data matches HMRC held data.
     *
     * Excludes submittedOn timestamp from comparison.
     */
    override val isMatched: Boolean get() = isMatching( )
}
