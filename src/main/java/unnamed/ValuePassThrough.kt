/*
 * Returns the incoming ActiveAccount unchanged; the Unit argument has no effect.
 */
package unnamed

internal class ValuePassThrough {
  suspend fun invokeWith(value: ActiveAccount, unit: Unit): ActiveAccount = value
}
