package unnamed

import java.time.LocalDate
import uk.co.norviria.Plan

/** The subscription plans by how many NINOs they cover, as the account server offers them. */
object PlanCatalog {
    private val plans = listOf(
        Plan("single", "SINGLE", "Single", "1 NINO", 2500, 1),
        Plan("family", "FAMILY", "Family", "Up to 4 NINOs", 6000, 4),
        Plan("agent", "AGENT", "Agent", "Up to 50 NINOs", 30000, 50),
    )

    fun currentTaxYear(): String = DateFormatter.currentTaxYear()

    /** The smallest plan that covers [ninoCount] NINOs; the largest when none does. */
    fun planFor(ninoCount: Int): Plan = plans.firstOrNull { it.ninos >= ninoCount } ?: plans.last()

    /** Offers run for the tax year: they end on its last day, 5 April. */
    fun discountEnd(): LocalDate = LocalDate.of(currentTaxYear().take(4).toInt() + 1, 4, 5)
}
