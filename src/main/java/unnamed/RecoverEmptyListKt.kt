/*
 * Turns a MissingDataException failure into an empty successful list; successes and other failures
 * pass through unchanged.
 */
package unnamed

import kotlin.Result

fun <T: Any> Result<List<T>>.recoverOrEmptyList(): Result<List<T>> {
    return this.fold(onSuccess = {
        Result.success(it)
    },onFailure = {
        if (it is MissingDataException) {
            Result.success<List<T>>(emptyList())
        } else {
            this
        }
    })
}
