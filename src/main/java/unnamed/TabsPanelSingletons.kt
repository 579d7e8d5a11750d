package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/** Labels of the main window's hamburger menu and of the password prompt for an encrypted workbook. */
internal object TabsPanelSingletons {
  /** The account item: the app account, its plan and subscription. */
  fun showFileChooserText(): @Composable () -> Unit = { Text(stringResource(Res.string.manage_accounts)) }

  /** The ITSA status item, offered when the account has a NINO. */
  fun invitationFromEmailText(): @Composable () -> Unit = { Text(stringResource(Res.string.show_itsa_status)) }

  /** The item that drops the HMRC authority and asks for a new grant. */
  fun loadFileText(): @Composable () -> Unit = { Text("Reset HMRC authority") }

  /** The item that has HMRC validate the fraud-prevention headers. */
  fun validateFpText(): @Composable () -> Unit = { Text("Validate fraud prevention headers") }

  /** The About item. */
  fun jsonDialogText(): @Composable () -> Unit = { Text(stringResource(Res.string.about)) }

  /** The logout item. */
  fun loadJsonStringText(): @Composable () -> Unit = { Text(stringResource(Res.string.logout)) }

  fun confirmButtonContent(): @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.ok)) }

  fun cancelButtonContent(): @Composable RowScope.() -> Unit = DialogCancel

  fun passwordLabel(): @Composable () -> Unit = { Text("Password") }
}
