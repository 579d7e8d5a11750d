package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

@Composable
internal fun menuButtons(
    activeAccount: ActiveAccount?,
    onShowAppAccount: () -> Unit,
    onShowItsaStatus: () -> Unit,
    onResetHMRCAuthority: () -> Unit,
    onShowFPHeaderResults: () -> Unit,
    onAboutClick: () -> Unit = {},
    onLogout: () -> Unit,
) {
    // Remembered so the open/closed flag survives recomposition. The same state object goes to the
    // icon, the dismiss handler and the dropdown items, so all of them read and change one flag.
    var menuShown = remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton(onClick = {
                showFlagTrue(menuShown)
            }) {
            Icon(Icons.Default.Menu, contentDescription = null)
        }
        DropdownMenu(
            expanded = getBannerShown(menuShown),
            onDismissRequest = {
                showFlagFalse(menuShown)
            }) {
            // Dropdown content
            menuDropdownItems(
                onShowAppAccount, activeAccount, onShowItsaStatus,
                onResetHMRCAuthority, onAboutClick, onLogout, menuShown
            )
        }
    }
}

@Composable
internal fun PasswordFileDialog (
    fileName: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit)
{
    // Starts empty each time the dialog enters composition. The confirm button and the content
    // share this one state object, so both work on the same text.
    val passwordText = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            confirmPasswordButton(onSave, passwordText)
        },
        dismissButton = {
            cancelButton(onDismiss)
        },
        title = { Text("Password") },
        text = {
            passwordFileDialogContent(fileName, passwordText)
    })
}
