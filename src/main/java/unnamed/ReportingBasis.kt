package unnamed

enum class ReportingBasis(val value: String) {
  STANDARD("Standard"), CALENDAR("Calendar");

  /**
   * Overridden so string templates and joins yield "Standard" or "Calendar" rather than the
   * constant name.
   */
  override fun toString(): String {
    return value
  }

  companion object {

    // Case-insensitive lookup; unknown or null values fall back to STANDARD
    fun fromValue(value: String?): ReportingBasis {
      return values()
          .firstOrNull {
            it.value.equals(value, ignoreCase = true)
          } ?: STANDARD
    }
  }
}
