package unnamed

import uk.co.norviria.pcmtd.data.ItsaPenalties
import uk.co.norviria.pcmtd.data.SABalanceAndTransactions
import uk.co.norviria.pcmtd.data.SAPayments

/** HMRC's Self Assessment balance and transactions, and payments; null when HMRC holds none. */
typealias SystemBalance = SABalanceAndTransactions?
typealias SystemTransactions = SAPayments?

sealed class BalanceState {

  /**
   * Each of the three fetches keeps its own Result, so one failure leaves the other two usable.
   */
  data class Loaded(
      val balance: Result<SystemBalance>, val payments: Result<SystemTransactions>,
      val penalties: Result<ItsaPenalties>
  ) : BalanceState()

  /**
   * Separate from a Loaded whose Results all failed.
   */
  data object NotAvailable : BalanceState()
}
