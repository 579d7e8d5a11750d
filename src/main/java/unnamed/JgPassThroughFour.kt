/*
 * Returns the given active account unchanged, ignoring the Unit argument.
 */
package unnamed

class JgPassThroughFour {
    @Suppress("UNUSED_PARAMETER")
    suspend fun runPassThrough(value: ActiveAccount, unit: Unit) = value
}
