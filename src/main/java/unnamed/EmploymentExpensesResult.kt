package unnamed

/**
 * Result combining user-entered and HMRC-held employment expenses.
 *
 * @param dataEmploymentExpensesRes employment expenses from the user's data,
 * @param hmrcEmploymentExpensesRes employment expenses held by HMRC
 */
class EmploymentExpensesResult(
    private val dataEmploymentExpensesRes: Result<EmploymentExpensesData?>,
    private val hmrcEmploymentExpensesRes: Result<EmploymentExpensesData?>
)
: StatusFlags
{
    companion object Factory {
        /**
         * This list is passed to isDataMatch as its key list in isMatching.
         */
        val EXPENSE_KEYS = listOf(
            "submittedOn",
            "source",
            "dateIgnored",
            "totalExpenses"
        )

        /**
         * Create from DataRepository.
         */
        fun create(store: DataRepository): Result<EmploymentExpensesData?> {
            val resultIn = store.findData(ReturnSection.EMPLOYMENT_EXPENSES)
            if (resultIn.isFailure) {
                // The !! cannot throw here, because isFailure guarantees that an exception is
                // present.
                return Result.failure(resultIn.exceptionOrNull()!!)
            }

            // Unwrap the source rows
            return try {
                val inputValues = resultIn.getOrThrow()
                val expenses = EmploymentExpensesData()
                val writer = StructWriter(expenses.dataStruct)
                for (inputValue in inputValues) {
                    val result = writer.writeValues( inputValue.first, inputValue.second)
                    if (result is PageResult.AddFailure) {
                        throw result.error
                    }
                }
                // An empty struct becomes success(null) rather than a failure. validate runs only
                // when data is present.
                val rr =
                    if (expenses.hasData())
                    {
                        val error = expenses.validate()
                        if (error != null) {
                            throw IllegalArgumentException(error)
                        }
                        else { expenses }

                    } else null

                Result.success(rr)
            } catch (e: Throwable) {
                // Writer errors, validation errors and anything else thrown all end up as
                // Result.failure.
                Result.failure(e)
            }
       }

    }

    // A failed result reads as null here. Use getEmploymentExpensesError for the message.
    fun getEmploymentExpenses( ): EmploymentExpensesData? = dataEmploymentExpensesRes.getOrNull()

    fun getHmrcExpenses( ): EmploymentExpensesData? = hmrcEmploymentExpensesRes.getOrNull()


    fun getEmploymentExpensesError( ): String? = dataEmploymentExpensesRes.exceptionOrNull()?.message

    fun getHmrcError( ): String? = hmrcEmploymentExpensesRes.exceptionOrNull()?.message

    /**
     * True if there are HMRC-held expenses
     * with no user entry.
     */
    fun isHmrcHeldOnly( ): Boolean =
        getHmrcExpenses( )?.getSource( ) == "hmrcHeld"
            && getEmploymentExpenses( )?.hasData( ) != true


    /**
     * True if the HMRC expenses have a date ignored
     * and there is no user entry.
     */
    fun isDateIgnored( ): Boolean =
        getHmrcExpenses( )?.getDateIgnored( ) != null
            && getEmploymentExpenses( )?.hasData( ) != true


    /**
     * True if data from the user's source was read.
     *
     * @see [isValid] for check on HMRC data.
     */
    override val isComplete: Boolean get() = getEmploymentExpenses( )?.hasData( ) ?: false

    /**
     * True if HMRC returned expenses
     * data.
     *
     * @see [isComplete] for check on data
     * entered by user.
     */
    override val isValid: Boolean get() = getHmrcExpenses( )?.hasData( ) ?: false

    /**
     * Check if data matches HMRC held data.
     */
    override val isMatched: Boolean get() = isMatching( )

    /**
     * Check if both data match each other.
     */
    fun isMatching( ): Boolean {
    // True if both are empty
        if ( getEmploymentExpenses( )?.hasData( ) != true
            && getHmrcExpenses( )?.hasData( ) != true
            )
        {
            return true
        }

        // Reaching here means at least one side has data. If HMRC has a dateIgnored and the user
        // entered nothing, the result is true without comparing. For example, HMRC holds
        // totalExpenses with dateIgnored set and the user entry is empty, which counts as matched.
        if ( !isDateIgnored( ) )
        {
            // A null user entry against HMRC data yields false.
            return getEmploymentExpenses( )?.dataStruct
                ?.isDataMatch(
                    getHmrcExpenses( )?.dataStruct,
                    EXPENSE_KEYS
                ) == true
        }
        else {
            return true
        }
    }

    /**
     * True if either the user or the HMRC
     * expenses hold data.
     */
    fun hasNoData( ): Boolean =
        ( getEmploymentExpenses( )?.hasData( ) ?: false )
            || ( getHmrcExpenses( )?.hasData( ) ?: false )

}
