package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/** Singletons for UserTabPanel composables */
internal object UserTabPanelSingletons {
  /** Content for the logout agent action. */
  val LogoutAgent: @Composable (RowScope.() -> Unit) = {
    Text("Logout Agent")
  }

  /** Content for the switch account action. */
  val SwitchAccount: @Composable (RowScope.() -> Unit) = {
    Text("Switch Account")
  }

  /** Tooltip text for the reload data action. */
  val ReloadData: @Composable (() -> Unit) = {
    Text("Reload data from Google Sheets")
  }

  /** Plain tooltip showing the reload data text. */
  val ReloadTooltip: @Composable (TooltipScope.() -> Unit) = {
    PlainTooltip(content = ReloadData)
  }

  /** Refresh icon used to reload data. */
  val RefreshIcon: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Reload data sources"
    )
  }

  /** Content showing a string resource text. */
  val SelectedDataSource: @Composable (RowScope.() -> Unit) = {
    val dataSourceText: String = stringResource(Res.string.select_data_source)
    Text(dataSourceText)
  }
}
