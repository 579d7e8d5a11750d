/*
 * Compose widgets for a quarterly update screen: a legal declaration dialog, a check-figures
 * dialog, and a header that shows one period's details, a submit button, how HMRC's records
 * compare with the file, the latest submission result and any load error. The composables hold no
 * state of their own; they read a PeriodStatus and a SubmitStatus and pass clicks back through
 * callbacks. Dialog buttons and messages come from small private helpers, and the titles and
 * several button contents come from QuarterlyWidgetSingletons.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both a dismiss request and the cancel button call onDismiss. The dialog never hides itself, so
 * the caller must stop showing it in onConfirm and onDismiss.
 */
@Composable
fun LegalDeclarationDialog(
    confirmMsg: String,
    confirmButtonText: String = "SUBMIT",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            LegalConfirmButton(
                onClick = onConfirm,
                text = confirmButtonText
            )
        },
        dismissButton = {
            LegalDismissButton(onDismiss)
        },
        title = QuarterlyWidgetSingletons.legalDeclarationLabel,
        text = {
            LegalDeclarationMessage(confirmMsg)
        }
    )
}

@Composable
fun QUHeaderRow(
    modelType: String,
    quDataModel: PeriodStatus<*>,
    submissionProgress: SubmitStatus,
    isPrint: Boolean,
    onSubmit: () -> Unit,
) {
    val detail = quDataModel.periodData.ieReturn
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp)
        ) {
            LabelledValue("Period", detail.period)
            LabelledValue("Due by", detail.dueBy)
            LabelledValue("Status", quDataModel.statusText)
        }
        // While the period is incomplete, the whole action column is left out and a progress
        // indicator is shown below the divider instead.
        if (!quDataModel.isIncomplete) {
            Column(
                Modifier.padding(start = 48.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A null label means no submit button. A period that is not usable gets no button,
                // an open one gets "Send to HMRC", and any other gets "Update HMRC".
                val s1 = when {
                    !quDataModel.isUsable -> null
                    quDataModel.isOpen -> "Send to HMRC"
                    else -> "Update HMRC"
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In print mode the button is always left out, even when the period is usable.
                    if (s1 != null && !isPrint) {
                        Button(
                            onClick = onSubmit
                        ) {
                            SubmitButtonLabel(s1)
                        }
                    }
                    // No comparison line is shown when either error is present, because the error
                    // section below reports it. The checks run in order, so a match wins over
                    // partial data. A closed period that has secondary data but no match and no
                    // partial data reads as needing an update.
                    val s2: String? = if (quDataModel.getPrimaryError() != null || quDataModel.getSecondaryError() != null) null
                    else when {
                        quDataModel.isSubmittedOnMatch -> {
                            "✅ HMRC Q${detail.quarter} records match my file data"
                        }
                        quDataModel.isPartial -> {
                            "⚠️ HMRC holds partial data for Q${detail.quarter}"
                        }
                        !quDataModel.isOpen && quDataModel.getSecondary() != null -> {
                            "❌ HMRC Q${detail.quarter} records need updating"
                        }
                        else -> {
                            "❌ No Q${detail.quarter} data has been submitted to HMRC yet"
                        }
                    }
                    if (s2 != null) Text(s2)
                }
            }
        }
    }
    // Turns the submission state into text and an optional colour. HmrcWait has no colour, so it
    // is drawn with Color.Unspecified. Any other state gives null text and draws nothing.
    val (status, argbColor) = when (submissionProgress) {
        is SubmissionProgress.HmrcWait -> Pair("Waiting for HMRC response...", null)
        is SubmissionProgress.Failure -> {
            val dt = AgentPaths.formatTimestamp(submissionProgress.instant, false)
            Pair("$dt 100PcMTD - Failed submission : ${submissionProgress.error.message}", AppColors.swatch13)
        }
        is SubmissionProgress.Success -> {
            val dt = AgentPaths.formatTimestamp(submissionProgress.instant, false)
            // "test" is added to the message only in test mode; otherwise the slot is left empty.
            val checkType = if (submissionProgress.testMode) "test" else ""
            Pair("$dt 100PcMTD - Successful $checkType submission with ID : ${submissionProgress.resultId}", AppColors.swatch8)
        }
        else -> Pair(null, null)
    }
    Row(
        Modifier.padding(start = 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (status != null) {
            Text(
                status,
                color = argbColor ?: Color.Unspecified,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    HorizontalDivider(
        Modifier.padding(top=16.dp, bottom = 16.dp)
    )
    // Only one item appears here: the spinner while incomplete, otherwise the secondary (HMRC
    // fetch) error, otherwise the primary (data load) error. ErrorSection returns Unit, which is
    // not null, so the elvis stops the primary error from showing whenever a secondary error
    // exists.
    if (quDataModel.isIncomplete) {
        CircularProgressIndicator()
    } else quDataModel.getSecondaryError()?.let {
        ErrorSection("$modelType HMRC fetch error :", it)
    } ?: quDataModel.getPrimaryError()?.let {
        ErrorSection("$modelType data load error :", it, Modifier.padding(bottom = 16.dp))
    }
}

/**
 * The confirm button sends the figures anyway through onSubmit. The dismiss button, labelled
 * okCheckLabel, calls only onDismiss.
 */
@Composable
fun QUCheckFiguresDialog(
    suspicousQuarterFiguresMsg: String,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CheckFiguresConfirmButton(onSubmit)
        },
        dismissButton = {
            CheckFiguresDismissButton(onDismiss)
        },
        title = QuarterlyWidgetSingletons.checkQuarterLabel,
        text = {
            CheckFiguresMessage(suspicousQuarterFiguresMsg)
        }
    )
}

/**
 * This and SubmitButtonLabel are RowScope extensions, so they can only be called inside a Button's
 * content lambda, which runs in RowScope.
 */
@Composable
private fun RowScope.ConfirmButtonLabel(text: String){
    Text(text)
}

@Composable
private fun RowScope.SubmitButtonLabel(text: String) {
    Text(text)
}

@Composable
private fun LegalConfirmButton(
    onClick: () -> Unit,
    text: String
) {
    Button(
        onClick = onClick
    ) {
        ConfirmButtonLabel(text)
    }
}

@Composable
private fun LegalDismissButton(onDismiss: () -> Unit) {
    // The end padding leaves a gap between this cancel button and the confirm button next to it.
    Button(
        onClick = onDismiss,
        modifier = Modifier.padding(end = 16.dp),
        content = QuarterlyWidgetSingletons.cancelLabel
    )
}

@Composable
private fun LegalDeclarationMessage(confirmMsg: String) {
    Text(confirmMsg)
}

@Composable
private fun CheckFiguresConfirmButton(onSubmit: () -> Unit) {
    Button(
        onClick = onSubmit,
        content = QuarterlyWidgetSingletons.submitLabel
    )
}

@Composable
private fun CheckFiguresDismissButton(onDismiss: () -> Unit) {
    Button(
        onClick = onDismiss,
        content = QuarterlyWidgetSingletons.okCheckLabel
    )
}

@Composable
private fun CheckFiguresMessage(suspicousQuarterFiguresMsg: String) {
    Text(suspicousQuarterFiguresMsg)
}
