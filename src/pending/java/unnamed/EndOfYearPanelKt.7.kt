package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

@Composable private fun CloseButton(errorState: MutableState<String?>) {
  Button(onClick = { clearError(errorState) }) {
    EndOfYearPanelComposables.getOkText()
  }
}

@Composable private fun ErrorText(message: String) {
  Text(message)
}

/** Cancel and Save buttons of the amend dialog, plus an alert for any error raised on saving. */
@Composable private fun AmendDialogContent(
    account: PeriodsOfAccount,
    onCancel: () -> Unit,
    onSubmit: (PeriodsOfAccount) -> Unit,
    showPeriodsDialog: MutableState<Boolean>,
    periodsOfAccount: MutableState<List<Pair<String, String>>>,
) {
  // Null means no alert is shown. Remembering the state keeps an error across recompositions until
  // it is cleared.
  val errorState = remember { mutableStateOf<String?>(null) }

  Row(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.End
  ) {
    DialogButton("Cancel", onClick = onCancel)
    Spacer(Modifier.width(24.dp))
    DialogButton(
        "Save",
        onClick = { submitAccountingType(onSubmit, account, showPeriodsDialog, periodsOfAccount, errorState) }
    )
    Spacer(Modifier.width(24.dp))
  }

  val errorMessage = getErrorMessage(errorState)
  if (errorMessage != null) {
    AlertDialog(
        onDismissRequest = { clearSelection(errorState) },
        confirmButton = { CloseButton(errorState) },
        title = { EndOfYearPanelComposables.getInvalidDateText() },
        text = { ErrorText(errorMessage) }
    )
  }
}

// Clears the period entries whenever the dialog is hidden
private fun resetOnVisibilityChange(
    showPeriodsDialog: MutableState<Boolean>,
    periodsOfAccount: MutableState<List<Pair<String, String>>>,
    visible: Boolean
) {
  setPeriodsDialogShown(showPeriodsDialog, visible)
  // Entries are cleared only on hide, so the dialog reopens empty.
  if (!visible) {
    setPeriodEntries(periodsOfAccount, emptyList())
  }
}

/**
 * The parameter order is (right, left), unlike updatePairRight, but both build Pair(left, right).
 * Callers must pass the unchanged right value first. An index outside the list throws
 * IndexOutOfBoundsException.
 */
private fun updatePairLeft(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int, right: String, left: String) {
  // Edits a copy and stores a new list, because MutableState only sees a change when its value is
  // reassigned, not when a list is mutated in place.
  val updated = getPeriodEntries(periodsOfAccount).toMutableList()
  updated[index] = Pair(left, right)
  setPeriodEntries(periodsOfAccount, updated)
}

private fun updatePairRight(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int, left: String, right: String) {
  val updated = getPeriodEntries(periodsOfAccount).toMutableList()
  updated[index] = Pair(left, right)
  setPeriodEntries(periodsOfAccount, updated)
}

private fun removePairAt(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int) {
  val updated = getPeriodEntries(periodsOfAccount).toMutableList()
  // An out-of-range index throws here, so callers must remove only existing rows.
  updated.removeAt(index)
  setPeriodEntries(periodsOfAccount, updated)
}

private fun addEmptyPair(periodsOfAccount: MutableState<List<Pair<String, String>>>) {
  // A blank ("", "") row is appended, so the new entry always goes last.
  setPeriodEntries(periodsOfAccount, getPeriodEntries(periodsOfAccount) + Pair("", ""))
}
