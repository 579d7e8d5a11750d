package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button row of the amend late accounting date rule dialog.
@Composable
private fun DialogButtons(
    onCancel: () -> Unit,
    onAction: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        dialogButton(
            "Cancel",
            onClick = onCancel
        )
        Spacer(Modifier.width(24.dp))

        // onAction gets a plain string key, so the handler must match "disapply" and "withdraw"
        // exactly; Cancel goes to onCancel instead.
        dialogButton(
            "Disapply",
            onClick = { onAction("disapply") }
        )
        Spacer(Modifier.width(24.dp))

        dialogButton(
            "Withdraw",
            onClick = { onAction("withdraw") }
        )
        // With Arrangement.End this trailing spacer keeps a 24dp gap after Withdraw, on top of the
        // 16dp padding.
        Spacer(Modifier.width(24.dp))
    }
}
