/*
 * Closed set of navigation sections, each exposing a label. Fixed tabs are singleton objects,
 * while BusinessRefId is created per business.
 */
package unnamed

sealed interface NavSection {

  /**
   * The label can differ from toString, for example "Test Settings" against "TestSettings".
   */
  val label: String

  data object VatTab : NavSection {
    override val label  : String = "VAT"
    override fun toString() = "Vat"
  }

  data object AgentTab : NavSection {
    override val label  : String = "Agent"
    override fun toString() = "Agent"
  }

  data object TestSettingsTab : NavSection {
    override val label  : String = "Test Settings"
    override fun toString() = "TestSettings"
  }

  data object HomeTab : NavSection {
    override val label  : String = "Home"
    override fun toString() = "Home"
  }

  data object IncomeTaxTab : NavSection {
    override val label  : String = "Income Tax"
    override fun toString() = "IncomeTax"
  }

  /**
   * Identity rests on businessId alone. Two instances with the same id but different titles are
   * equal and hash alike, so they collapse into one set entry or map key.
   */
  class BusinessRefId(val businessId: String, private val title: String): NavSection {
    override val label: String get() = title

    override fun equals(other: Any?) = other is BusinessRefId && other.businessId == businessId

    override fun hashCode() = businessId.hashCode()
  }
}
