package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Unit

@Composable
fun LoadingScreen(loadingState: AppModel.ActionChoice) {
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      CircularProgressIndicator()
      Spacer(modifier = Modifier.width(48.dp))
      // Any other ActionChoice value still renders, with its name shown in the text.
      when (loadingState) {
        AppModel.ActionChoice.START_UP -> statusText("Account loading...")
        AppModel.ActionChoice.WAITING_DETAILS -> statusText("Waiting for business details...")
        AppModel.ActionChoice.LOADING -> statusText("Fetching business data...")
        else -> statusText("Unknown loading state $loadingState...")
      }
    }
  }
}

@Composable
fun AppAccountDialog(
  user: AgentSession,
  activeAccount: ActiveAccount?,
  onLogout: () -> Unit,
  onSubscribe: () -> Unit,
  onDismiss: () -> Unit
) {
  showAppDialog(
    title = "Account Profile for ${user.safeEmail}",
    onDismiss = onDismiss,
    maxWidth = 700.dp,
    maxHeight = 500.dp
  ) {
    accountDialogCard(user, activeAccount, onSubscribe, onLogout)
  }
}

private fun subscriptionMessage(status: LicenceStatus, user: AgentSession?, year: String):
  String {
  // A null user returns here, so the later lines can read user fields without null checks.
  if (user == null || status == LicenceStatus.NOT_LICENSED) return "You need a current subscription to file for quarter 4."
  if (status == LicenceStatus.EARLIER_TAX_YEAR)
    return "Your ${user.licenceType} plan is for ${user.taxYear}. You need a subscription to file for $year quarter 4."
  // Any status other than NOT_LICENSED or EARLIER_TAX_YEAR reaches this limit message. The plural
  // is used only above one: a limit of 3 reads "3 NI numbers", while 1 or 0 reads "number".
  val limit = user.ninoLimit
  return "Your ${user.licenceType} plan covers $limit NI number${if (limit > 1) "s" else ""} but ${user.ninoUsages.size} have been used in the last 40 days. Please upgrade to file for quarter 4."
}
