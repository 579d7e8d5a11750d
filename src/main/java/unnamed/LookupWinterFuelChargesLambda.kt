/*
 * Loads winter fuel charges through WinterFuelResults; a null repository yields null, not a
 * Result.
 */
package unnamed

internal class LookupWinterFuelChargesLambda {
  suspend fun invokeWith(repository: DataRepository?): Result<WinterFuelCharges?>? =
      if (repository != null) {
        WinterFuelResults.load(repository)
      } else {
        null
      }
}
