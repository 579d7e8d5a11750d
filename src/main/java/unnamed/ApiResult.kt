/*
 * Models an API call's outcome as data, not found, not authorized or a thrown error.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

sealed class ApiResult
{
	data class Success (val dataStruct: DataStruct) : ApiResult ()
	data object NotFound : ApiResult ()
	data object NotAuthorized : ApiResult ()
	data class Failure (val error : Throwable) : ApiResult ()
}
