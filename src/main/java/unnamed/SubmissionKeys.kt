/*
 * Matches two submissions by comparing their structs on key fields, which default to submittedOn
 * and propertyId and can be overridden.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

interface SubmissionKeys : CellDataSink {

    fun getDataStruct(): DataStruct

    fun getMatchKeys(): List<String> {
        return listOf( "submittedOn", "propertyId" )
    }
    fun matchesPeriod( other : SubmissionKeys ) : Boolean {
        return getDataStruct().isDataMatch(other.getDataStruct(), getMatchKeys())
    }
}
