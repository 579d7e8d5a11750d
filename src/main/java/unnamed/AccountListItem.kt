/*
 * Renders one account as a clickable card in a list and highlights it when its name equals the
 * shared new-account-name state. Clicking the card or its delete button does not act directly:
 * each click writes the account name into one of two caller-owned MutableState holders, and the
 * caller reacts to those values. The xor rule sets whether the card is enabled. The delete button
 * is not given that flag.
 */
package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uk.co.norviria.pcmtd.data.AccountSettings

// One card of the account list: clicking it selects the account by name; the button beside it records the name to delete.
@Composable
fun AccountListItem(
    account: AccountSettings,
    isDebugToolsVisible: Boolean,
    newAccountNameState: MutableState<String>,
    deleteTargetNameState: MutableState<String>
) {
    // Selection is matched by name alone, so two accounts with the same name would both show as
    // selected.
    val isSelected = getNewAccountName(newAccountNameState) == account.name
    // With debug tools only test-user accounts are selectable, otherwise only real ones
    val enabled = isDebugToolsVisible.xor(account.testUserJson.isBlank())
    val containerColor = if (isSelected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val cardColors = CardDefaults.cardColors(containerColor = containerColor)
    val cardModifier = Modifier.fillMaxWidth()
    // The lambda is keyed on account, so a different account builds a new lambda that carries its
    // own name.
    val onClick: () -> Unit = remember(account) {
        { setNewAccountName(newAccountNameState, account.name) }
    }

    Card(
        onClick = onClick,
        modifier = cardModifier,
        enabled = enabled,
        colors = cardColors
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isSelected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp).padding(end = 8.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            // With no agent the label is empty, so the name text ends with a trailing space, for
            // example "Alice ".
            val agentLabel = if (account.agent != null) "(Agent)" else ""
            Text(
                text = account.name + " " + agentLabel,
                modifier = Modifier.weight(1.0f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            // Only non-blank fields are listed. For example, no agent, nino "AB123" and a blank
            // vrn give "NI: AB123". With none of them the text is empty, but it still takes its
            // weighted half of the remaining row width.
            val details = buildList {
                if (account.agent != null) {
                    add("ASA: " + account.agent!!.asn)
                }
                if (account.nino.isNotBlank()) {
                    add("NI: " + account.nino)
                }
                if (account.vrn.isNotBlank()) {
                    add("VRN: " + account.vrn)
                }
            }
            Text(
                text = details.joinToString(", "),
                modifier = Modifier.weight(1.0f),
                style = MaterialTheme.typography.bodyLarge
            )
            // The button only records the name. Any confirmation or removal is left to whoever
            // observes deleteTargetNameState.
            val onDeleteClick: () -> Unit = remember(account) {
                { setDeleteTargetName(deleteTargetNameState, account.name) }
            }
            IconButton(
                onClick = onDeleteClick,
                content = { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
            )
        }
    }
}

/**
 * Reading state.value during composition subscribes this item, so it recomposes whenever the
 * selected name changes.
 */
private fun getNewAccountName(state: MutableState<String>): String = state.value
private fun setNewAccountName(state: MutableState<String>, name: String) { state.value = name }
private fun setDeleteTargetName(state: MutableState<String>, name: String) { state.value = name }
