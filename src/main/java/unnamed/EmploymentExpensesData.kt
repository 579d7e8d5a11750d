package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Employment expenses data wrapper with convenience accessors.
 *
 * Wraps a DataStruct and provides named accessors for the
 * employment expenses fields. Implements CellDataSink
 * for adding values.
 */
class EmploymentExpensesData(
    val dataStruct: DataStruct
        = SchemaDefinitions.requireStruct( "EmploymentExpenses" )
)
    : CellDataSink
{

    /**
     * Timestamp when expenses were submitted.
     */
    fun getSubmittedOn( ) =
        getString( "submittedOn" )

    /**
     * Double value for the key, or null if missing or wrong type.
     */
    fun getDouble( key: String ) = dataStruct.getDoubleOrNull( key )

    /**
     * Total employment expenses.
     */
    fun getTotalExpenses( ) =
        getDouble( "totalExpenses" )

    /**
     * Source identifier (e.g. hmrcHeld).
     */
    fun getSource( ) =
        getString( "source" )


    /**
     * Date expenses were ignored (if applicable).
     */
    fun getDateIgnored( ) =
        getString( "dateIgnored" )


    // Returns error text, or null when valid. The Factory create turns non-null text into an
    // IllegalArgumentException.
    fun validate( ) = dataStruct.validityCheck( )

    /**
     * Check if struct contains data.
     */
    override fun hasData( )= dataStruct.hasData( )


    /**
     * Get the entries in this data.
     */
    fun getDataEntries( ) = dataStruct.dataEntries

    /**
     * Get a string value from the data
     * or null if missing or wrong type.
     */
    fun getString( key: String )
        = dataStruct.getStringOrNull( key )


    // Delegates to the wrapped dataStruct, so values added here are read back by the getters and
    // by hasData.
    override fun tryAddDataValue(
        key: String,
        value: DataValue
    ) 
        = dataStruct.tryAddDataValue( key, value )

}
