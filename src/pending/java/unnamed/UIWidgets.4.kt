package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations

private fun Modifier.withBackgroundFill(color: Long) =
    this.drawBehind { drawRightEdge(color, this) }

private fun Modifier.withBackgroundOutline(color: Long) =
    this.drawBehind { drawBottomEdge(color, this) }

@Composable
private fun headerIconButton(iconAsset: String) =
    Surface(
        color = MaterialTheme.colorScheme.inverseSurface,
        shape = RoundedCornerShape(4.dp)
    ) {
        Text(
            text = iconAsset,
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }

fun generateSubmitButtonRow(
    legalDeclaration: String?,
    declarationLabel: String,
    onSubmit: (() -> Unit)?,
    onPrint: () -> Unit,
    submitEnabled: Boolean,
    onPrintEnabled: () -> Unit,
    onSubmitLabel: String
): @Composable () -> Unit = {
    val showDeclarationDialog = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a submit action, both the button and its spacer are left out.
        if (onSubmit != null) {
            // Keyed on label and action so a new submit action replaces the cached click handler.
            val dialogLambda = remember(declarationLabel, onSubmit) {
                { onLabelClick(declarationLabel, onSubmit, showDeclarationDialog) }
            }
            Button(
                onClick = dialogLambda,
                enabled = submitEnabled
            ) { submitButtonLabel(onSubmitLabel) }
            Spacer(Modifier.width(24.dp))
        }
        Button(
            onClick = onPrint,
            content = { Text("Print current portion") }
        )
        Spacer(Modifier.width(24.dp))
        Button(
            onClick = onPrintEnabled,
            content = { Text("Save and close") }
        )
    }
    if (readFlag(showDeclarationDialog) && onSubmit != null) {
        val onDismiss = remember(onSubmit) {
            { dismissAndInvoke(onSubmit, showDeclarationDialog) }
        }
        val onCancel = remember { { hideState(showDeclarationDialog) } }
        LegalDeclarationDialog(
            declarationLabel,
            legalDeclaration,
            onDismiss,
            onCancel
        )
    }
}

// With a declaration to confirm, the dialog is shown first; otherwise the submit runs at once
private fun onLabelClick(
    declarationLabel: String,
    onSubmit: () -> Unit,
    showDeclarationDialog: MutableState<Boolean>
) {
    if (declarationLabel.isNotBlank()) setFlag(showDeclarationDialog, true)
    else onSubmit()
}

private fun dismissAndInvoke(onSubmit: (() -> Unit), showDeclarationDialog: MutableState<Boolean>) {
    // The flag is cleared before onSubmit runs, so the dialog stays closed even if onSubmit
    // throws.
    setFlag(showDeclarationDialog, false)
    onSubmit()
}

private fun hideState(showDeclarationDialog: MutableState<Boolean>) {
    setFlag(showDeclarationDialog, false)
}

@Composable
private fun RowScope.submitButtonLabel(label: String) {
    Text(label)
}

private fun noValue(): Nothing? = null

private fun obligationContent(
    items: List<VatObligations.VatObligation>,
    fallback: Long,
    neutral: Long,
    accent: Ref.LongRef,
    position: Int
): @Composable () -> Unit {
    // A position past the end of the list yields an empty cell rather than an error.
    val value = items.getOrNull(position) ?: return {}
    // Closed obligations always use neutral and never write accent.
    if (!value.open) return { VatObligationCell(value, neutral) }
    val days = value.dueInDays
    // A period ending today does not count as ended here, so it cannot take upcomingColor until
    // the next day.
    val periodEnded = DateFormatter.daysUntil(value.end) < 0
    // Checks run in order: overdue or due today takes fallback, due within 7 days takes urgent,
    // and up to 38 days takes upcoming only once the period has ended. Example: due in 20 days
    // with the period ended 3 days ago gives upcomingColor, while a period still running gives
    // neutral.
    val appColor = if (days <= 0) fallback
                   else if (days <= 7) urgentColor()
                   else if (days <= 38 && periodEnded) upcomingColor()
                   else neutral
    // The colour picked for the second entry is handed back to the caller
    if (position == 1) accent.element = appColor
    return { VatObligationDueCell(value, appColor) }
}

private fun actionContent(
    clickable: Boolean,
    onSelect: (NavSection) -> Unit,
    textColor: Long,
    label: String,
    section: NavSection,
    accentColor: Long
): @Composable () -> Unit {
    // Only the clickable form uses accentColor, and only the plain form uses textColor.
    return if (clickable) { { ObligationLabelButton(onSelect, section, label, accentColor) } }
        else { { PlainLabelText(label, textColor) } }
}

private fun detailContent(
    items: List<IEReturnDetail>,
    fallback: Long,
    neutral: Long,
    accent: Ref.LongRef,
    position: Int
): @Composable () -> Unit {
    val value = items.getOrNull(position) ?: return {}
    val days = value.dueInDays
    // Here a period ending today counts as ended, and closed entries get no neutral shortcut.
    val periodEnded = DateFormatter.daysUntil(value.periodEndIso) <= 0
    val appColor = if (days <= 0) fallback
                   else if (days <= 7) urgentColor()
                   else if (days <= 38 && periodEnded) upcomingColor()
                   else neutral
    // The colour picked for the second entry is handed back to the caller
    if (position == 1) accent.element = appColor
    return { ObligationDetailCell(value, appColor) }
}

private fun noop1() = Unit
private fun noop2() = Unit
