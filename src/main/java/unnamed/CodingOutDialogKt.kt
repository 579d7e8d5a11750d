/*
 * Builds the Compose dialogs for viewing and changing coding-out underpayment amounts for a tax
 * year. CodingOutDialog collects the model's coding-out state and selected tax year, and creates
 * three flags (adding, editing, deleting) that the header and content composables share and
 * update. The entry dialog seeds kind and amount-text states from a CodingOutEntry once, re-parses
 * the amount on every recomposition, and enables saving only for a valid amount; saving passes a
 * copy of the entry with the chosen kind and parsed amount to the caller. buildEntries flattens
 * HMRC's data into entries keyed by type and id, and new entries get random ids not already in
 * use. ConfirmAlert appears only while a choice is pending, then clears it and launches the
 * matching task.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.roundToLong
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.sp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random
import uk.co.norviria.pcmtd.ui.CodingOutDialogContent

@Composable
fun CodingOutDialog(appModel: AppModel, onDismiss: () -> Unit) {
    val status = appModel.codingOutState.collectAsState()
    val coding = appModel.codingOutTaxYear.collectAsState()
    val scope = rememberCoroutineScope()

    // These three remembered flags are the dialog's shared UI state: adding, the entry being
    // edited, and the pending confirmation choice. They are created once per dialog and passed by
    // reference, so any child that writes them drives what the dialog shows next.
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<CodingOutEntry?>(null) }
    val deleting = remember { mutableStateOf<CodingOutChoice?>(null) }

    // The header row gets the adding flag and status, and the content gets every flag plus the
    // coroutine scope, so both can start edits and background work against the same state.
    showAppDialog(
        "Coding Out",
        { CodingOutRow(appModel, coding, adding, status) },
        1000.dp,
        700.dp,
        onDismiss = onDismiss,
        content = { CodingOutDialogContent(deleting, coding, scope, appModel, adding, status, editing) }
    )
}

/**
 * A null argument gives an empty list, because both sources fall back to orEmpty().
 */
internal fun buildEntries(data: CodingOutUnderpayments?): List<CodingOutEntry> {
    val taxCode = data?.taxCodeComponents?.itemList.orEmpty()
    val unmatched = data?.unmatchedCustomerSubmissions?.itemList.orEmpty()
    
    // Items without an id are skipped; one entry is kept per (type, id).
    return (taxCode + unmatched).mapNotNull { pair ->
        val (kind, item) = pair
        item.id?.let { CodingOutEntry(kind, it, item.amount, item) }
    }.distinctBy { it.type to it.id }
}

/**
 * Draws random candidates until one is not in existing, so the result never collides with a known
 * id. With an empty set, the first draw is returned.
 */
internal fun firstUnusedId(existing: Set<Long>): Long {
    return generateSequence { newRandomId() }.first { it !in existing }
}

@Composable
internal fun CodingOutEntryDialog(taxYear: String, entry: CodingOutEntry, hasInYearAdjustment: Boolean, busy: Boolean, onSave: (CodingOutEntry) -> Unit, onDismiss: () -> Unit) {
    // An entry with no original item has not come from HMRC, so the dialog treats it as new: empty
    // amount text, a selectable kind, and "Add" titles.
    val isNew = entry.original == null
    // Both states are remembered without keys, so they are seeded from entry only on first
    // composition and keep the user's edits across recompositions.
    val type = remember { mutableStateOf(entry.type) }
    // An existing amount is shown with two decimals in the default locale, e.g. 12.5 becomes
    // "12.50".
    val amountText = remember { mutableStateOf(if (isNew) "" else "%.2f".format(entry.amount)) }
    
    // Re-parsed on every recomposition, so validity and the save button follow each keystroke. It
    // is null while the text is blank or invalid.
    val amount = parseAmount(amountText.value)
    // Saving is blocked when the selected kind is an in-year adjustment and the year already has
    // one.
    val disableInYear = type.value == UnderpaymentKind.IN_YEAR_ADJUSTMENT && hasInYearAdjustment
    
    showAppDialog(
        title = if (isNew) "Add Coding Out Entry" else "Amend Coding Out Entry",
        content = { CodingOutEntryContent(isNew, taxYear, entry, busy, type, hasInYearAdjustment, amount, amountText) },
        width = 560.dp,
        height = 460.dp,
        onDismiss = onDismiss,
        actions = { SaveRow(busy, onDismiss, amount, disableInYear, onSave, entry, type) }
    )
}

/**
 * Column weights and the trailing 90dp spacer match CodingOutItemRow exactly, so headings line up
 * over the row cells. Changing one without the other misaligns the table.
 */
@Composable
internal fun headerRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Type", modifier = Modifier.weight(0.25f), fontWeight = FontWeight.Bold)
        Text("ID", modifier = Modifier.weight(0.16f), fontWeight = FontWeight.Bold)
        Text("Related Tax Year", modifier = Modifier.weight(0.12f), fontWeight = FontWeight.Bold)
        Text("Source", modifier = Modifier.weight(0.08f), fontWeight = FontWeight.Bold)
        Text("Submitted", modifier = Modifier.weight(0.19f), fontWeight = FontWeight.Bold)
        Text(
            "Amount",
            modifier = Modifier.weight(0.20f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Spacer(Modifier.width(90.dp))
    }
}

@Composable
internal fun CodingOutItemRow(
    type: UnderpaymentKind,
    item: CodingOutUnderpayments.Item,
    enabled: Boolean,
    onEdit: () -> Unit,
) {
    // The 40dp minimum height keeps rows with and without an Edit button the same height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(type.label, modifier = Modifier.weight(0.25f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.id?.toString() ?: "-", modifier = Modifier.weight(0.16f), maxLines = 1)
        Text(item.relatedTaxYear ?: "-", modifier = Modifier.weight(0.12f))
        Text(item.source.sourceName(), modifier = Modifier.weight(0.08f))
        Text(
            item.submittedOn?.let { DateFormatter.formatDate(it) } ?: "-",
            modifier = Modifier.weight(0.19f),
        )
        // Uses the default locale's grouping, e.g. 1234.5 becomes "£1,234.50".
        Text(
            "\u00a3%,.2f".format(item.amount),
            modifier = Modifier.weight(0.2f),
            textAlign = TextAlign.End,
            fontWeight = FontWeight.SemiBold,
        )
        // The box keeps its 90dp width even when empty, so rows without an id stay aligned with
        // the header.
        Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.Center) {
            // Only items with an id can be edited, the same condition buildEntries uses to make
            // entries.
            if (item.id != null) {
                TextButton(
                    onClick = onEdit,
                    enabled = enabled,
                ) {
                    Text("Edit")
                }
            }
        }
    }
}

@Composable
internal fun CodingOutErrorText(what: String, error: Throwable) {
    Text(
        "Failed to get $what: ${error.message ?: error}",
        color = MaterialTheme.colorScheme.error,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Unknown source values are shown unchanged, and null becomes "-".
 */
private fun String?.sourceName(): String =
    when (this) {
        "hmrcHeld" -> "HMRC"
        "user" -> "You"
        null -> "-"
        else -> this
    }

/**
 * Removes commas and the pound sign, parses the rest, accepts only 0 to 99,999,999,999.99
 * inclusive, and rounds to whole pennies. Example: "£1,234.567" gives 1234.567, then 123456.7
 * pence, which rounds to 123457 and returns 1234.57. Negative or non-numeric text, and blank text,
 * return null.
 */
private fun parseAmount(raw: String): Double? {
    val cleaned = raw.replace(",", "").replace("\u00a3", "").trim()
    val parsed = cleaned.toDoubleOrNull() ?: return null
    if (parsed !in 0.0..99_999_999_999.99) return null
    val rounded = (parsed * 100).roundToLong() / 100.0
    return rounded
}

internal fun taxYearEndDate(taxYear: String): String? {
    val year = taxYear.substringBefore('-').toIntOrNull() ?: return null
    return LocalDate(year + 1, 12, 30).toString()
}

// Helper functions to read/write state properties
private fun codingOutState(state: State<CodingOutState>): CodingOutState = state.value
private fun stringValue(state: State<String>): String = state.value
private fun booleanValue(state: MutableState<Boolean>): Boolean = state.value
private fun setBooleanValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun optAction(state: MutableState<OptAction?>): OptAction? = state.value
private fun setOptAction(state: MutableState<OptAction?>, value: OptAction?) { state.value = value }
private fun codingOutEntry(state: MutableState<CodingOutEntry?>): CodingOutEntry? = state.value
private fun setCodingOutEntry(state: MutableState<CodingOutEntry?>, value: CodingOutEntry?) { state.value = value }
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getKind(state: MutableState<UnderpaymentKind>): UnderpaymentKind = state.value
private fun setKind(state: MutableState<UnderpaymentKind>, kind: UnderpaymentKind) { state.value = kind }
private fun setText(state: MutableState<String>, text: String) { state.value = text }

// The save row of the coding-out entry dialog, the kind dropdown with its selection
// and close handling, the kind labels, and the text-change handler.
private fun saveEntry(
  onSave: (CodingOutEntry) -> Unit,
  entry: CodingOutEntry,
  amount: Double?,
  kindState: MutableState<UnderpaymentKind>
): Unit {
  // The non-null assertion relies on SaveRow enabling the button only when amount is not null. The
  // kind is read from the state at click time, so the latest dropdown choice is saved.
  onSave(entry.copy(type = getKind(kindState), amount = amount!!))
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
    // The spinner sits to the left of the buttons only while a save is running, and both buttons
    // are disabled then.
    if (busy) {
      CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
    OutlinedButton(onClick = onDismiss, enabled = !busy) {
      Text("Cancel")
    }
    // The remembered lambda is not keyed on kindState, but it reads that state when clicked, so a
    // changed kind is still used.
    dialogButton(
      "Save to HMRC",
      !busy && amount != null && !saveDisabled,
      remember(onSave, entry, amount) { { saveEntry(onSave, entry, amount, kindState) } }
    )
  }
}

/**
 * Sets the dropdown's expanded flag to true.
 */
private fun openMenu(state: MutableState<Boolean>): Unit {
  setBusy(state, true)
}

@Composable
private fun RowScope.SelectedKindText(kindState: MutableState<UnderpaymentKind>): Unit {
  Text(getKind(kindState).label)
}

/**
 * Clears the expanded flag when the menu is dismissed without a choice.
 */
private fun closeMenu(state: MutableState<Boolean>): Unit {
  setBusy(state, false)
}

@Composable
private fun KindText(kind: UnderpaymentKind): Unit {
  Text(kind.label)
}

/**
 * Records the chosen kind, then collapses the menu in the same click.
 */
private fun selectKind(
  kind: UnderpaymentKind,
  kindState: MutableState<UnderpaymentKind>,
  expandedState: MutableState<Boolean>
): Unit {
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
  // The filter removes only the in-year adjustment, and only when hideInYearAdjustment is true;
  // every other kind is always listed.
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

@Composable
private fun CodingOutEntryContent(
    isNew: Boolean,
    taxName: String,
    entry: CodingOutEntry,
    busy: Boolean,
    kindState: MutableState<UnderpaymentKind>,
    reasonEditable: Boolean,
    amount: Double?,
    amountState: MutableState<String>,
) {
    // ===== Content =====
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ===== Title =====
        val titlePrefix = if (isNew) "New" else "Amend"
        TitleMedium("$titlePrefix $taxName coding out entry")

        // ===== Type =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Type",
                modifier = Modifier.width(120.dp),
            )
            // Only new entries can change kind. An amended entry shows its kind as fixed text,
            // because the kind state starts as the entry's type and nothing else changes it there.
            if (isNew) {
                val dropdown = remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(onClick = { openMenu(dropdown) }, enabled = !busy) {
                        SelectedKindText(kindState)
                    }
                    // The expanded flag is local to this composable, so closing and reopening the
                    // entry dialog starts with the menu collapsed.
                    DropdownMenu(expanded = dropdown.value, onDismissRequest = { closeMenu(dropdown) }) {
                        // Receives hasInYearAdjustment from the entry dialog, so a year that
                        // already has an in-year adjustment does not offer another.
                        KindMenuItems(reasonEditable, kindState, dropdown)
                    }
                }
            } else {
                val kind = kindState.value
                Text(kind.label, fontWeight = FontWeight.SemiBold)
            }
        }

        // ===== ID =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ID", modifier = Modifier.width(120.dp))
            Text(
                entry.id.toString(), fontWeight = FontWeight.SemiBold,
            )
        }

        // ===== Source =====
        val original: CodingOutUnderpayments.Item? = entry.original
        // New entries have no original, so the source row is left out for them.
        if (original != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Source",
                    modifier = Modifier.width(120.dp),
                )
                // Includes the source only when it is set, so the "-" that sourceName gives for
                // null never appears in the list. With source "user", a related tax year and no
                // submission date, the text is "You, related to" followed by that year. If nothing
                // is set, the joined string is empty and "-" is shown.
                val source = listOfNotNull(
                    original.source.sourceName().takeIf { original.source != null },
                    original.relatedTaxYear?.let { "related to $it" },
                    original.submittedOn?.let { "submitted ${DateFormatter.formatDate(it)}" },
                ).joinToString(", ")
                Text(source.ifBlank { "-" })
            }
        }

        // ===== Amount =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Amount",
                modifier = Modifier.width(120.dp),
            )
            val amountText = amountState.value
            OutlinedTextField(
                value = amountText,
                onValueChange = { updateText(amountState, it) },
                prefix = { Text("£") },
                singleLine = true,
                enabled = !busy,
                isError = amountText.isNotBlank() && amount == null,
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End),
            )
        }

        // ===== Notes =====
        if (isNew) {
            Text(
                "The ID is generated by this app. HMRC lists entries it cannot match to an amount it holds as unmatched submissions.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Sets the tax-year menu's expanded flag to true.
 */
private fun expandTaxYearMenu(expanded: MutableState<Boolean>) {
    setBooleanValue(expanded, true)
}

@Composable
private fun RowScope.composeTaxYearControl(taxYear: String) {
    Text(
            text = "Tax Year: " + taxYear,
            fontSize = 16.sp)
}

/**
 * Sets the tax-year menu's expanded flag back to false.
 */
private fun collapseTaxYearMenu(expanded: MutableState<Boolean>) {
    setBooleanValue(expanded, false)
}

@Composable
private fun composeTaxYearOption(taxYear: String) {
    Text(
            text = taxYear)
}

/**
 * Reports the year before collapsing, so the caller sees the choice even if collapsing triggers
 * recomposition.
 */
private fun selectTaxYear(onSelectTaxYear: (String) -> Unit, year: String, expanded: MutableState<Boolean>) {
    onSelectTaxYear(year)
    setBooleanValue(expanded, false)
}

// One menu entry per tax year; picking one reports it and closes the menu.
@Composable
private fun ColumnScope.renderTaxYearMenu(years: List<String>, onSelectTaxYear: (String) -> Unit, expanded: MutableState<Boolean>) {
    // Years are listed in the order given, with no filtering or sorting.
    for (year in years) {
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
    // Passes the decision and item unchanged to the caller's handler.
    onItemAction(decision, item)
}

private fun invokeUnderpaymentItemCallback(
        onItemAction: (UnderpaymentItemDecision, CodingOutUnderpayments.Item) -> Unit,
        decision: UnderpaymentItemDecision,
        item: CodingOutUnderpayments.Item) {
    // Passes the decision and item unchanged to the caller's handler.
    onItemAction(decision, item)
}

/** What the user chose for one of HMRC's coding-out amounts. */
enum class UnderpaymentItemDecision { EDIT, DELETE }

/** A new amount's id: HMRC's ids are positive whole numbers of up to twelve digits. */
internal fun newRandomId(): Long = Random.nextLong(1, 1_000_000_000_000)

private fun noOp() {
}

/**
 * Dismissing the alert from outside clears the pending choice, so ConfirmAlert shows nothing on
 * the next composition.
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
    // The pending choice is cleared first, so the alert closes as soon as the action starts. Each
    // choice maps to one task, built with the model and the tax-year text.
    setPendingChoice(pendingJustification, null)
    when (choice) {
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
    // Not keyed on pendingJustification or debug; the states captured on first composition are
    // used.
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
    // Remembered without keys, so it always clears the state object it was first composed with.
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

/**
 * Asks for confirmation of the pending opt-out, opt-in or deletion of the selected tax year; with
 * nothing pending it shows nothing.
 */
@Composable
internal fun ConfirmAlert(
        pendingJustification: MutableState<CodingOutChoice?>,
        trustAccess: State<String>,
        scope: CoroutineScope,
        model: AppModel,
        debug: MutableState<Boolean>) {
    // Returning early when no choice is pending lets callers compose this unconditionally.
    val choice = pendingJustification.value ?: return
    // trustAccess holds the tax-year text used in the title and passed to the task.
    val taxYear = getTextState(trustAccess)
    AlertDialog(
            onDismissRequest = { dismissConfirm(pendingJustification) },
            confirmButton = { ConfirmAlertConfirmButton(choice, scope, model, trustAccess, pendingJustification, debug) },
            dismissButton = { ConfirmAlertDismissButton(pendingJustification) },
            title = {
                ConfirmAlertMessage(when (choice) {
                    CodingOutChoice.OPT_OUT -> "Opt out of coding out for $taxYear?"
                    CodingOutChoice.OPT_IN -> "Opt in to coding out for $taxYear?"
                    CodingOutChoice.DELETE -> "Delete your coding out amounts for $taxYear?"
                })
            },
            text = {
                ConfirmAlertDetail(when (choice) {
                    CodingOutChoice.OPT_OUT -> "HMRC will not collect the Self Assessment balance through the PAYE tax code."
                    CodingOutChoice.OPT_IN -> "HMRC may collect the Self Assessment balance through the PAYE tax code."
                    CodingOutChoice.DELETE -> "The amounts you submitted are deleted; the amounts HMRC holds stay."
                })
            })
}

/**
 * A public wrapper that writes a Boolean state.
 */
fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    setBooleanValue(state, value)
}

/**
 * A public wrapper that reads a String state's current value.
 */
fun getTextState(state: State<String>): String {
    return stringValue(state)
}

/** The confirm and cancel buttons' content of the coding-out confirmation. */
internal object CodingOutDialogSingletons {
    /**
     * Both functions return stored lambdas, so the confirm and cancel buttons get the same content
     * instance on every composition.
     */
    fun confirmButtonContent() = CodingOutDialogLambdas.confirmButtonLambda
    fun cancelButtonContent() = CodingOutDialogLambdas.cancelButtonLambda
}

/**
 * The only writer of the pending choice. Setting null closes ConfirmAlert, and setting a choice
 * opens it.
 */
private fun setPendingChoice(state: MutableState<CodingOutChoice?>, choice: CodingOutChoice?) {
    state.value = choice
}

/** The opt-out / opt-in choice is the coding-out choice under another name. */
typealias OptAction = CodingOutChoice
