package unnamed

sealed class BalanceState {

  /**
   * Each of the three fetches keeps its own Result, so one failure leaves the other two usable.
   */
  data class Loaded(
      val balance: Result<SystemBalance>, val payments: Result<SystemTransactions>,
      val penalties: Result<SystemTransactions>
  ) : BalanceState()

  /**
   * Separate from a Loaded whose Results all failed.
   */
  data object NotAvailable : BalanceState()
}
