/*
 * Exposes completeness, validity and match flags as read-only properties.
 */
package unnamed

interface StatusFlags {
    val isComplete: Boolean
    val isValid: Boolean
    val isMatched: Boolean
}
