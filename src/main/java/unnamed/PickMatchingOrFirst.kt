/*
 * Returns the section equal to current, otherwise the first section, or null for an empty list.
 */
package unnamed

internal class PickMatchingOrFirst {

    suspend operator fun invoke(
        sections: List<NavSection>,
        current: NavSection,
    ): NavSection? =
        sections.firstOrNull { it == current }
            ?: sections.firstOrNull()
}
