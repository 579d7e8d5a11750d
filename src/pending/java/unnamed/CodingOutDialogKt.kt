package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

@Composable
fun CodingOutDialog(appModel: AppModel, onDismiss: () -> Unit) {
    val status = appModel.status.collectAsState()
    val coding = appModel.error.collectAsState()
    val scope = rememberCoroutineScope()

    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<CodingOutEntry?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }

    showAppDialog(
        "Coding Out",
        { CodingOutRow(appModel, coding, adding, status) },
        1000.dp,
        700.dp,
        onDismiss = onDismiss,
        content = { CodingOutDialogContent(editing, coding, scope, appModel, adding, status, deleting) }
    )
}

/**
 * A null `data` yields an empty list.
 */
private fun buildEntries(data: CodingOutUnderpayments?): List<CodingOutEntry> {
    // Tax-code items come first, so `distinctBy` keeps them over an unmatched submission with the
    // same type and id.
    val taxCode = data?.taxCodeComponents?.itemList.orEmpty()
    val unmatched = data?.unmatchedCustomerSubmissions?.itemList.orEmpty()
    
    // Items without an id are skipped; one entry is kept per (type, id).
    return (taxCode + unmatched).mapNotNull { pair ->
        val (kind, item) = pair
        item.id?.let { CodingOutEntry(kind, it, item.amount, item) }
    }.distinctBy { it.type to it.id }
}

/**
 * Draws random ids until one is not in `existing`. With an empty set, the first draw is returned.
 */
private fun firstUnusedId(existing: Set<Long>): Long {
    return generateSequence { newRandomId() }.first { it !in existing }
}

@Composable
private fun CodingOutEntryDialog(taxYear: String, entry: CodingOutEntry, hasInYearAdjustment: Boolean, busy: Boolean, onSave: (CodingOutEntry) -> Unit, onDismiss: () -> Unit) {
    // Only an entry without an `original` is treated as new. A new entry starts with a blank
    // amount, not a formatted zero.
    val isNew = entry.original == null
    val type = remember { mutableStateOf(entry.type) }
    // Two decimals, e.g. 12.5 shows as "12.50". `remember` keeps this initial text if `entry`
    // changes later.
    val amountText = remember { mutableStateOf(if (isNew) "" else "%.2f".format(entry.amount)) }
    
    val amount = parseAmount(amountText.value)
    // Saving an in-year adjustment is disabled when one already exists.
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
