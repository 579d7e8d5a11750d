/*
 * Defines a closed set of three business kinds, each identified by a lowercase hyphenated type
 * name.
 */
package unnamed

/**
 * A type of business entry.
 */
sealed class BusinessType(val typeName: String) {

  object SelfEmployment : BusinessType("self-employment")
  object UkProperty : BusinessType("uk-property")
  object ForeignProperty : BusinessType("foreign-property")

  companion object {
    private val allTypes = listOf(SelfEmployment, UkProperty, ForeignProperty)

    /**
     * Matches case-insensitively, so "UK-Property" finds UkProperty; a null or unknown name
     * returns null.
     */
    fun findByName(name: String?): BusinessType? {
      return allTypes.find { e -> e.typeName.equals(name, ignoreCase = true) }
    }
  }

}
