/*
 * Hands back the same ActiveAccount it receives, regardless of the Unit.
 */
package unnamed

internal class ValueForward {
  suspend fun invokeWith(value: ActiveAccount, unit: Unit): ActiveAccount = value
}
