/*
 * Relays the given ActiveAccount straight back, whatever Unit is passed.
 */
package unnamed

internal class ValueRelay {
  suspend fun invokeWith(value: ActiveAccount, unit: Unit): ActiveAccount = value
}
