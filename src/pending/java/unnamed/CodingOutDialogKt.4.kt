package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file is part of the CodingOutDialogKt class. It holds the save row of the
// coding-out entry dialog, the kind dropdown with its selection and close handling,
// the kind labels, and the text-change handler. The members below are declared
// in other parts of the class and are used here:
//   fun setBusy(state: MutableState<Boolean>, value: Boolean)
//   fun getKind(state: MutableState<UnderpaymentKind>): UnderpaymentKind
//   fun setKind(state: MutableState<UnderpaymentKind>, kind: UnderpaymentKind)
//   fun setText(state: MutableState<String>, text: String)
object CodingOutDialogKt {
  private fun saveEntry(
    onSave: (CodingOutEntry) -> Unit,
    entry: CodingOutEntry,
    amount: Double?,
    kindState: MutableState<UnderpaymentKind>
  ): Unit {
    // The `!!` throws on a null amount. `SaveRow` enables its button only when `amount` is
    // non-null, so that click never reaches here with null. The kind is read from state at click
    // time, not captured.
    onSave(entry.copy(kind = getKind(kindState), amount = amount!!))
  }

  // Progress indicator, cancel button and the save button at the bottom of the dialog.
  @Composable
  private fun SaveRow(
    busy: Boolean,
    onDismiss: () -> Unit,
    amount: Double?,
    saveDisabled: Boolean,
    onSave: (CodingOutEntry) -> Unit,
    entry: CodingOutEntry,
    kindState: MutableState<UnderpaymentKind>
  ): Unit {
    Row(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
      verticalAlignment = Alignment.CenterVertically
    ) {
      if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
      }
      // Cancel is disabled while busy, so the dialog cannot be dismissed mid-save.
      OutlinedButton(onClick = onDismiss, enabled = !busy) {
        Text("Cancel")
      }
      ActionButton(
        "Save to HMRC",
        !busy && amount != null && !saveDisabled,
        remember(onSave, entry, amount) { { saveEntry(onSave, entry, amount, kindState) } }
      )
    }
  }

  private fun openMenu(state: MutableState<Boolean>): Unit {
    // `setBusy` here only sets the menu's expanded flag to true.
    setBusy(state, true)
  }

  @Composable
  private fun RowScope.SelectedKindText(kindState: MutableState<UnderpaymentKind>): Unit {
    Text(getKind(kindState).label)
  }

  private fun closeMenu(state: MutableState<Boolean>): Unit {
    setBusy(state, false)
  }

  @Composable
  private fun KindText(kind: UnderpaymentKind): Unit {
    Text(kind.label)
  }

  private fun selectKind(
    kind: UnderpaymentKind,
    kindState: MutableState<UnderpaymentKind>,
    expandedState: MutableState<Boolean>
  ): Unit {
    // The kind is stored before the menu closes.
    setKind(kindState, kind)
    setBusy(expandedState, false)
  }

  // One menu item per kind; the in-year adjustment is left out when hideInYearAdjustment is set.
  @Composable
  private fun ColumnScope.KindMenuItems(
    hideInYearAdjustment: Boolean,
    kindState: MutableState<UnderpaymentKind>,
    expandedState: MutableState<Boolean>
  ): Unit {
    // Items follow the enum's declaration order, and only the in-year adjustment can be filtered
    // out.
    UnderpaymentKind.entries
      .filter { !(it == UnderpaymentKind.IN_YEAR_ADJUSTMENT && hideInYearAdjustment) }
      .forEach { kind ->
        DropdownMenuItem(
          text = { KindText(kind) },
          onClick = remember(kind) { { selectKind(kind, kindState, expandedState) } }
        )
      }
  }

  private fun updateText(state: MutableState<String>, text: String): Unit {
    setText(state, text)
  }
}
