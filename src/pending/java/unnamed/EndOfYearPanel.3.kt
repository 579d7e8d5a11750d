package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both states are owned by the caller. This content reads and changes them only through the helper
 * functions.
 */
@Composable
private fun AmendPeriodsOfAccountContent(
    periodsDialogShown: MutableState<Boolean>,
    periodEntries: MutableState<List<Pair<String, String>>>
) {
    // Vertical scrolling lets the column hold any number of entries.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = getPeriodsDialogShown(periodsDialogShown),
                onCheckedChange = { resetOnVisibilityChange(periodsDialogShown, periodEntries, it) }
            )
            Spacer(Modifier.width(8.dp))
            Text("Has Periods of Account")
        }

        // The entry rows and the Add button exist only while the checkbox reads as checked.
        if (getPeriodsDialogShown(periodsDialogShown)) {

            // Rows are laid out by list position with no key, so each callback captures its index
            // and the other half of the pair when it is composed. After a removal, the later rows
            // recompose with shifted indices.
            getPeriodEntries(periodEntries).forEachIndexed { index, (left, right) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = left,
                        onValueChange = { updatePairLeft(periodEntries, index, right, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Start Date (MM-DD)") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = right,
                        onValueChange = { updatePairRight(periodEntries, index, left, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("End Date (MM-DD)") },
                        singleLine = true
                    )
                    Button(onClick = { removePairAt(periodEntries, index) }) { Text("Remove") }
                }
            }

            Button(onClick = { addEmptyPair(periodEntries) }) { Text("Add New") }
        }
    }
}
