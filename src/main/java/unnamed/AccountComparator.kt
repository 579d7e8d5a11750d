/*
 * Decides whether two possibly null accounts count as the same by comparing their identifiers.
 */
package unnamed

internal object AccountComparator : (ActiveAccount?, ActiveAccount?) -> Boolean {
    override fun invoke(previous: ActiveAccount?, current: ActiveAccount?) = areSameAccount(previous, current)

    fun areSameAccount(first: ActiveAccount?, second: ActiveAccount?): Boolean {
        // Two null accounts compare equal because both sides are null.
        return first?.getIdentifiers() == second?.getIdentifiers()
    }
}
