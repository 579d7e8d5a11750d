package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
private fun generateTaxCalcSections(
    jg: ActiveAccount,
    showJourneyProgress: Boolean,
    obligation: FinalDeclarationObligation?,
    jo: SubmissionProgress,
    calculation: IndividualCalculation,
    onDismiss: (Any?, Any?) -> Unit,
    onSubmit: (Any?) -> Unit,
    onNavigateToErrorConsole: () -> Unit
) {
    // All arguments are forwarded unchanged and in the same order.
    taxCalculationDialog(
        jg,
        showJourneyProgress,
        obligation,
        jo,
        calculation,
        onDismiss,
        onSubmit,
        onNavigateToErrorConsole
    )
}

@Composable
private fun taxCalcColumn(
    showJourneyProgress: Boolean,
    animateStatus: Boolean,
    metadata: IndividualCalculation.Metadata,
    jg: ActiveAccount,
    obligation: FinalDeclarationObligation?,
    jo: SubmissionProgress,
    sectionCard: ColumnScope
) {
    // The account and obligation details appear only when journey progress is shown. The status
    // row below always appears.
    if (showJourneyProgress) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                labelledValue("Name", jg.displayName)
                labelledValue("NI#", jg.nino)
                // With no obligation, Period, Due by and Status show as empty strings rather than
                // failing.
                labelledValue("Period", obligation?.period ?: "")
                labelledValue("Due by", obligation?.dueBy ?: "")
                labelledValue("Status", obligation?.status ?: "")
            }
        }
    }

    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.Top) {
        // 0: still waiting, 1: submission succeeded, 2: submission failed
        val (message, statusColor) = when (statusIndex(jo, 0)) {
            0 -> "Waiting for HMRC response..." to null
            // The cast holds only because statusIndex returns 1 for a SubmissionSucceeded; any
            // other pairing would throw ClassCastException here.
            1 -> "${FormHelpers.formatTimestamp((jo as SubmissionProgress.SubmissionSucceeded).instant, false)} 100PcMTD - Successful ${if (jo.testMode) "test" else ""} Final Tax submission with ID : ${jo.resultId}" to AppColors.swatch8

            // As above, index 2 must mean SubmissionFailed, or this cast throws.
            2 -> "${FormHelpers.formatTimestamp((jo as SubmissionProgress.SubmissionFailed).instant, false)} 100PcMTD - Failed Final Tax submission : ${jo.error.message}" to AppColors.swatch13
            else -> null to null
        }
        // An index outside 0–2 gives a null message, so nothing is shown. A null colour (still
        // waiting) falls back to Color.Unspecified.
        if (message != null) {
            Text(
                text = message,
                color = statusColor ?: Color.Unspecified,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
    // The test-mode banner depends on animateStatus alone, not on jo.testMode.
    if (animateStatus) {
        titleLarge("Test mode: This tax calculation is just a canned example from HMRC")
    }
    titleLarge("Disclaimer")
    titleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${DateFormatter.format(metadata.periodTo)}. This may change as we receive further information about you during the tax year")
}

@Composable
private fun taxCalcContent(
    showJourneyProgress: Boolean,
    animateStatus: Boolean,
    metadata: IndividualCalculation.Metadata,
    jg: ActiveAccount,
    obligation: FinalDeclarationObligation?,
    jo: SubmissionProgress
) {
    sectionCard {
        // The card's own ColumnScope is passed through as the last argument.
        taxCalcColumn(
            showJourneyProgress,
            animateStatus,
            metadata,
            jg,
            obligation,
            jo,
            this
        )
    }
}
