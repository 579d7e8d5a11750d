/*
 * Holds three flags describing the state of a return.
 */
package unnamed

data class ReturnState(
    val hasFileData: Boolean,
    val hasHmrcData: Boolean,
    val dataMatch: Boolean
)
