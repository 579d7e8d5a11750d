/*
 * Holds which HMRC access kinds are granted, plus an optional failure message.
 */
package unnamed

data class HmrcAccessScope(
	val agentAccess: Boolean = false,
	val itsaAccess: Boolean = false,
	val vatAccess: Boolean = false,
	val failureMessage: String? = null,
)
