/*
 * Shows a dialog where the user picks Standard or Calendar accounting periods for one business.
 * quartersChoiceDialog passes a title, a fixed size and the dismiss callback to showAppDialog,
 * which hosts quartersChoiceContent. That content keeps a local selection, seeded from the
 * business's stored period type. A new pick is reported as a lowercase string through
 * onSelectNewQuarterChoice. The stored choice gets a check mark, so the user can tell it apart
 * from the one they have just clicked.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.norviria.pcmtd.data.BusinessDetail

// --- Change Accounting Period dialog ---
@Composable
fun quartersChoiceDialog(
    detail: BusinessDetail,
    onSelectNewQuarterChoice: (String) -> Unit,
    onDismiss: () -> Unit
) {
    showAppDialog(
        title          = "Change Accounting Period ${detail.typeOfBusiness}",
        width       = 700.dp,
        height      = 500.dp,
        onDismiss      = onDismiss
    ) {
        quartersChoiceContent(
            detail                 = detail,
            onSelectNewQuarterChoice = onSelectNewQuarterChoice
        )
    }
}

@Composable
private fun quartersChoiceContent(
    detail: BusinessDetail,
    onSelectNewQuarterChoice: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The stored choice stays fixed while selectedPeriod changes, so the check mark keeps
        // pointing at the saved value.
        val currentChoice = ReportingBasis.fromValue(detail.quarterlyTypeChoice?.quarterlyPeriodType)
        // remember has no key, so this is seeded once and then holds the user's latest click
        // across recompositions.
        var selectedPeriod by remember { mutableStateOf(detail.quarterlyTypeChoice?.quarterlyPeriodType) }

        TitleMedium("Select your accounting periods")

        Text("Since this is the first quarterly update for the tax year, you may elect to use " +
                "either Calendar or Standard period dates to align with your accounts data.")

        Text("Standard dates: 6th April to the 5th day of every 3rd Month.")
        Text("Calendar dates: 1st April to the day before the 1st day of every 3rd Month.")

        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Text("Make your choice here:")

            // Both options are drawn as buttons of equal width. Only the one matching
            // selectedPeriod is filled; the other is outlined.
            listOf("Standard", "Calendar").forEach { choice ->
                val isSelected      = selectedPeriod.toString().equals(choice, ignoreCase = true)
                val isCurrentChoice = currentChoice.toString().equals(choice, ignoreCase = true)

                if (isSelected) {
                    // The filled button does nothing on click, so picking the current selection
                    // again never calls the callback.
                    Button(
                        onClick  = { },
                        modifier = Modifier.width(220.dp)
                    ) { selectedChoiceContent(isCurrentChoice, choice) }
                } else {
                    OutlinedButton(
                        onClick  = { selectedPeriod = choice; onSelectNewQuarterChoice(choice.lowercase()) },
                        modifier = Modifier.width(220.dp)
                    ) { unselectedChoiceContent(isCurrentChoice, choice) }
                }
            }
        }

        Text("Note. Once you have submitted a quarterly update, you cannot change this choice " +
                "until the next tax year. Also, the start of this year will align with the " +
                "previous year's choice and end date.")
    }
}

@Composable
private fun RowScope.selectedChoiceContent(isCurrentChoice: Boolean, choice: String) {
    if (isCurrentChoice) {
        Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    Text(choice, fontSize = 14.sp)
}

@Composable
private fun RowScope.unselectedChoiceContent(isCurrentChoice: Boolean, choice: String) {
    if (isCurrentChoice) {
        Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    Text(choice, fontSize = 14.sp)
}
