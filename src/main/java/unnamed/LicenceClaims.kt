/*
 * Holds licence claim values with an expiry check against the clock; toString also prints the
 * private issued field.
 */
package unnamed

data class LicenceClaims(
  val reference     : String,
  val expiry        : Long,
  private val issued: Long,
  val description   : String,
  val count         : Int
) {
  /**
   * Expiry is read as epoch seconds. An expiry equal to the current second already counts as
   * expired.
   */
  val isExpired: Boolean get() = expiry <= (System.currentTimeMillis() / 1000)

  override fun toString() =
    "LicenceClaims(t=$reference, p=$expiry, f=$issued, y=$description, n=$count)"
}
