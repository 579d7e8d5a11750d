package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

private fun expandTaxYearMenu(expanded: MutableState<Boolean>) {
    setMenuExpanded(expanded, true)
}

@Composable
private fun RowScope.composeTaxYearControl(ti: String) {
    Text(
            text = "Tax Year: " + ti,
            fontSize = 16.sp)
}

private fun collapseTaxYearMenu(expanded: MutableState<Boolean>) {
    setMenuExpanded(expanded, false)
}

@Composable
private fun composeTaxYearOption(ti: String) {
    Text(
            text = ti)
}

private fun selectTaxYear(onSelectTaxYear: (String) -> Unit, year: String, expanded: MutableState<Boolean>) {
    // The selection is reported before the menu collapses.
    onSelectTaxYear(year)
    setMenuExpanded(expanded, false)
}

// One menu entry per tax year; picking one reports it and closes the menu.
@Composable
private fun ColumnScope.renderTaxYearMenu(years: List<String>, onSelectTaxYear: (String) -> Unit, expanded: MutableState<Boolean>) {
    for (year in years) {
        // Each item's click lambda is keyed on its year and callback, so it is rebuilt only when
        // either changes.
        DropdownMenuItem(
                text = { composeTaxYearOption(year) },
                onClick = remember(onSelectTaxYear, year) {
                    { selectTaxYear(onSelectTaxYear, year, expanded) }
                })
    }
}

private fun invokeUnderpaymentItemAction(
        onItemAction: (UnderpaymentItemDecision, CodingOutUnderpayments.Item) -> Unit,
        decision: UnderpaymentItemDecision,
        item: CodingOutUnderpayments.Item) {
    onItemAction(decision, item)
}

private fun invokeUnderpaymentItemCallback(
        onItemAction: (UnderpaymentItemDecision, CodingOutUnderpayments.Item) -> Unit,
        decision: UnderpaymentItemDecision,
        item: CodingOutUnderpayments.Item) {
    onItemAction(decision, item)
}

private fun noOp() {
}

/**
 * Dismissing the alert and pressing cancel both just clear the pending choice, so neither runs a
 * task.
 */
private fun dismissConfirm(pendingJustification: MutableState<CodingOutChoice?>) {
    setPendingChoice(pendingJustification, null)
}

// Clears the pending choice, then launches the task for the chosen action.
private fun handleConfirmAction(
        choice: CodingOutChoice,
        pendingJustification: MutableState<CodingOutChoice?>,
        model: AppModel,
        trustAccess: State<String>,
        scope: CoroutineScope,
        debug: MutableState<Boolean>) {
    // The pending choice is cleared before the task starts, so the confirm alert closes at once
    // and stays closed however the task ends.
    setPendingChoice(pendingJustification, null)
    when (choice) {
        // Each choice maps to its own task; every task shares the same busy-flag wrapper, scope
        // and access state.
        CodingOutChoice.OPT_OUT -> runWithBusyFlag(scope, debug, OptOutTask(model, trustAccess, null))
        CodingOutChoice.OPT_IN -> runWithBusyFlag(scope, debug, OptInTask(model, trustAccess, null))
        CodingOutChoice.DELETE -> runWithBusyFlag(scope, debug, DeleteTask(model, trustAccess, null))
    }
}

@Composable
private fun ConfirmAlertConfirmButton(
        choice: CodingOutChoice,
        scope: CoroutineScope,
        model: AppModel,
        trustAccess: State<String>,
        pendingJustification: MutableState<CodingOutChoice?>,
        debug: MutableState<Boolean>) {
    // The click lambda is rebuilt only when choice, scope, model or trustAccess change; other
    // recompositions reuse it.
    Button(
            onClick = remember(choice, scope, model, trustAccess) {
                { handleConfirmAction(choice, pendingJustification, model, trustAccess, scope, debug) }
            },
            content = CodingOutDialogSingletons.confirmButtonContent())
}

private fun cancelConfirm(pendingJustification: MutableState<CodingOutChoice?>) {
    setPendingChoice(pendingJustification, null)
}

@Composable
private fun ConfirmAlertDismissButton(pendingJustification: MutableState<CodingOutChoice?>) {
    // With no keys, this lambda is made once and kept for as long as the button stays in the
    // composition.
    Button(
            onClick = remember {
                { cancelConfirm(pendingJustification) }
            },
            content = CodingOutDialogSingletons.cancelButtonContent())
}

@Composable
private fun ConfirmAlertMessage(message: String) {
    Text(
            text = message)
}

@Composable
private fun ConfirmAlertDetail(text: String) {
    Text(
            text = text)
}

fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    writeFlagState(state, value)
}

fun getTextState(state: State<String>): String {
    return readTextState(state)
}
