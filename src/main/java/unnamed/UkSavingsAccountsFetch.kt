/*
 * Fetches UK savings account data via FinalReturnChecker, giving null when no repository is
 * passed.
 */
package unnamed

internal class UkSavingsAccountsFetch {
  suspend fun invokeWith(repository: DataRepository?): Result<UkSavingsAccountsData>? =
      if (repository != null) {
        // Result.map does not catch, so a success value of another type throws ClassCastException
        // here.
        FinalReturnChecker.validateFromId(repository).map { it as UkSavingsAccountsData }
      } else {
        null
      }
}
