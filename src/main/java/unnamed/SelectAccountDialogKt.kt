/*
 * Shows an account picker dialog where the user can choose, delete or create accounts and switch
 * sandbox test mode. Three remembered flags (the pending delete name, the add-dialog flag and the
 * info-dialog flag) decide which nested dialog is shown on each recomposition. A fourth, the
 * chosen name, is read by the OK button. The chosen-name and delete-name holders are both passed
 * into every account list item. Every outcome is reported through the caller's callbacks rather
 * than applied here.
 */
package unnamed

import unnamed.SelectAccountDialogSingletons.cancelText
import unnamed.SelectAccountDialogSingletons.confirmDeleteText
import unnamed.SelectAccountDialogSingletons.deleteText
import unnamed.SelectAccountDialogSingletons.infoIcon
import unnamed.SelectAccountDialogSingletons.okText
import unnamed.SelectAccountDialogSingletons.sandboxDescriptionText
import unnamed.SelectAccountDialogSingletons.sandboxTestModeText
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcmtd.data.AccountSettings

@Composable
fun SelectAccountDialog(
    activeAccountName: String,
    availableAccounts: List<AccountSettings>,
    isTestMode: Boolean,
    onDismiss: () -> Unit,
    onAccountDeleted: (String) -> Unit,
    onAccountSelected: (String) -> Unit,
    onCreateAccount: (AccountSettings) -> Unit,
    onCreateTestAccount: (List<String>) -> Unit,
    onCreateTestAgent: () -> Unit,
    onTestModeSelected: (Boolean) -> Unit,
    onLogout: () -> Unit
) {

    // A blank value means no delete is pending; any non-blank name opens the confirmation dialog
    // further down.
    val deleteTargetName = remember { mutableStateOf("") }
    val showAddDialog = remember { mutableStateOf(false) }
    val showMessageDialog = remember { mutableStateOf(false) }
    // Seeded with the active account, so OK is enabled straight away when that name is non-blank;
    // pressing the add button clears it, which disables OK again.
    val newName = remember { mutableStateOf(activeAccountName) }
    val listState = rememberLazyListState()

    // The title row goes in as titleContent and the account body as the trailing lambda.
    showAppDialog(
        title = "Select Account",
        height = 700.dp,
        width = 800.dp,
        onDismiss = onDismiss,
        titleContent = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                dialogButton(stringResource(Res.string.logout_app)) { onLogout() }
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TitleLarge("HMRC Sandbox Test Mode")
                    // The checkbox only reports the new value to onTestModeSelected; the box shows
                    // a change only when the caller passes a new isTestMode back in.
                    Checkbox(checked = isTestMode, onCheckedChange = onTestModeSelected)
                    IconButton(onClick = { showMessageDialog.value = true }) { infoIcon() }
                }
                Spacer(Modifier.weight(1f))
                // Enabled only while newName is non-blank, and it hands over whatever newName
                // holds at the moment of the click.
                dialogButton(stringResource(Res.string.ok), newName.value.isNotBlank()) { onAccountSelected(newName.value) }
            }
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.SpaceAround,
                horizontalAlignment = Alignment.Start
            ) {
                // The words "Test Mode" appear only when test mode is on and debug is off; in
                // every other case an empty string is inserted.
                TitleLarge("Select the ${if (AppConfig.isDebugEnabled() || !isTestMode) "" else "Test Mode"} account to load...")

                // With no accounts, a prompt replaces the list and its scrollbar, and only the
                // create button is left.
                if (availableAccounts.isEmpty()) {
                    TitleMedium("No accounts have been added yet. Please create one...")
                } else {
                    // Sorted by name on every recomposition, so the caller's list order is
                    // ignored.
                    val sortedAccounts = availableAccounts.sortedBy { it.name }

                    // weight(1f, fill = false) lets the list shrink to its content but never grow
                    // past the space left, so the create button below stays on screen.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = listState,
                            contentPadding = PaddingValues(top = 8.dp, end = 12.dp, bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(
                                items = sortedAccounts,
                                itemContent = { account -> AccountListItem(account, isTestMode, newName, deleteTargetName) }
                            )
                        }
                        // Shares listState with the LazyColumn, so the thumb follows the list's
                        // scroll position.
                        VerticalScrollbar(
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                            adapter = rememberScrollbarAdapter(listState)
                        )
                    }
                }

                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Clearing newName first means OK stays disabled until a new name is set.
                    Button(
                        modifier = Modifier.width(240.dp),
                        onClick = {
                            newName.value = ""
                            showAddDialog.value = true
                        }
                    ) {
                        Text(if (isTestMode) "Create a new Test Account" else "Add a New Account")
                    }
                }
            }
        }

        // Confirming calls onAccountDeleted with the stored name and then resets it; dismissing or
        // cancelling only resets it, so nothing is deleted.
        if (deleteTargetName.value.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { deleteTargetName.value = "" },
                confirmButton = {
                    Button(onClick = {
                        onAccountDeleted(deleteTargetName.value)
                        deleteTargetName.value = ""
                    }) { deleteText() }
                },
                dismissButton = {
                    Button(onClick = { deleteTargetName.value = "" }) { cancelText() }
                },
                title = { confirmDeleteText() },
                text = { Text("Are you sure you want to delete Account ${deleteTargetName.value} and lose all authentication data?") }
            )
        }

        // onCreateAccount is forwarded unchanged and leaves this dialog open, while the
        // test-account and test-agent callbacks close it before forwarding.
        if (showAddDialog.value) {
            CreateAccountDialog(
                isTestMode = isTestMode,
                onDismiss = { showAddDialog.value = false },
                onCreateAccount = onCreateAccount,
                onCreateTestAccount = { names ->
                    showAddDialog.value = false
                    onCreateTestAccount(names)
                },
                onCreateTestAgent = {
                    showAddDialog.value = false
                    onCreateTestAgent()
                }
            )
        }

        // Opened by the info icon in the title row; OK and dismissal both just clear the flag.
        if (showMessageDialog.value) {
            AlertDialog(
                onDismissRequest = { showMessageDialog.value = false },
                confirmButton = { Button(onClick = { showMessageDialog.value = false }) { okText() } },
                title = { sandboxTestModeText() },
                text = { sandboxDescriptionText() }
            )
        }
    }
}
