/*
 * Per-category code sets and one check on net gain and loss.
 */
package unnamed

/**
 * listed-shares lacks PRR and LET, non-uk-residential-property lacks INV, and the other two keys
 * share the same twelve codes.
 */
val rules: Map<String, Set<String>> = mapOf(
    "listed-shares"
        to setOf("GHO", "ROR", "PRO", "ESH", "NVC", "OTH", "BAD", "INV", "EOT", "INC"),
    "non-uk-residential-property"
        to setOf("PRR", "LET", "GHO", "ROR", "PRO", "ESH", "NVC", "OTH", "BAD", "EOT", "INC"),
    "other-property"
        to setOf("PRR", "LET", "GHO", "ROR", "PRO", "ESH", "NVC", "OTH", "BAD", "INV", "EOT", "INC"),
    "other-assets"
        to setOf("PRR", "LET", "GHO", "ROR", "PRO", "ESH", "NVC", "OTH", "BAD", "INV", "EOT", "INC")
)

/**
 * Only null counts as absent, so (0.0, 5.0) returns the message and (null, 5.0) returns null.
 */
fun validateNetGainAndLoss(amountOfNetGain: Double?, amountOfNetLoss: Double?): String? {
  if (amountOfNetGain != null && amountOfNetLoss != null) {
    return "only one of amount of net gain or amount of net loss may be entered"
  }
  return null
}
