/*
 * Lists the licence status values that a licence check can report.
 */
package unnamed

enum class LicenceStatus {
  OK, NOT_LICENSED, EARLIER_TAX_YEAR, OVER_NINO_LIMIT
}
