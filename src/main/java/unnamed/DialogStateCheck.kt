/*
 * Draws the header of a submission screen: tax year, deadline and declared status, an HMRC send or
 * update button with a comparison message, the latest submission outcome, and then any load errors
 * or warnings. The return value tells the caller whether to render the content below. It is false
 * while the state is incomplete or after an HMRC fetch error, and true otherwise. The button only
 * calls onSubmit, and progress comes back through status.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp

@Composable
fun headerRow(
    state: SubmissionState<*>,
    status: SubmitStatus,
    isPrint: Boolean,
    onSubmit: () -> Unit
): Boolean {
    // While a response is pending, the button is disabled so it cannot call onSubmit again.
    val isWaiting = status is SubmissionProgress.HmrcWait

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(modifier = Modifier.padding(16.dp).widthIn(max = 300.dp)) {
            LabelledValue("Tax Year", state.taxYear)
            LabelledValue("Due by", state.deadline)
            // While loading, the status value is left blank.
            LabelledValue("Status", if (state.isIncomplete) "" else state.declaredStatus)
        }

        // The actions are hidden in print mode and until loading has finished.
        if (!state.isIncomplete && !isPrint) {
            Row(
                modifier = Modifier.padding(start = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (state.isSuccessful()) {
                    Button(onClick = onSubmit, enabled = !isWaiting) {
                        // The label is chosen by whether HMRC already holds data for this state.
                        Text(if (state.hasHmrcData) "Update HMRC" else "Send to HMRC")
                    }
                }

                // Any error suppresses the message. A match is checked before absence, so the last
                // branch means HMRC holds data that does not match. For example, hasHmrcData true,
                // isMatched false and no errors give "needs updating".
                val msg = when {
                    state.dataError != null || state.hmrcError != null -> null
                    state.isMatched -> "✅ HMRC records match my file data"
                    !state.hasHmrcData -> "❌ No data has been submitted to HMRC yet"
                    else -> {
                        "❌ HMRC records need updating"
                    }
                }

                if (msg != null) Text(msg)
            }
        }
    }

    Row(
        modifier = Modifier.padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The outcome text calls the action a submission when HMRC data exists and a deletion
        // otherwise.
        val dChange = if (state.hasHmrcData) "submission" else "deletion"
        // Success uses swatch8 and failure uses swatch13. Waiting has no colour and falls back to
        // Color.Unspecified, and any other status shows no text.
        val (statusMsg, statusColor) = when (status) {
            is SubmissionProgress.HmrcWait -> "Waiting for HMRC response..." to null
            is SubmissionProgress.Success -> "${
                AgentPaths.formatTimestamp(status.instant, includeMillis = false)
            } 100PcMTD - Successful ${if (status.testMode) "test" else ""} $dChange with ID : ${status.resultId}" to AppColors.swatch8
            is SubmissionProgress.Failure -> "${
                AgentPaths.formatTimestamp(
                    status.instant,
                    includeMillis = false
                )
            } 100PcMTD - Failed $dChange : ${status.error.message}" to AppColors.swatch13
            else -> null to null
        }

        if (statusMsg != null) Text(
            statusMsg,
            color = statusColor ?: Color.Unspecified,
            style = MaterialTheme.typography.bodyLarge
        )
    }
    HorizontalDivider(
            modifier = Modifier.padding(top =16.dp, bottom = 16.dp))

    // The spinner replaces everything below the divider while loading.
    if (state.isIncomplete) {
        CircularProgressIndicator()
        return false
    }

    // --- Errors and warnings ---
    state.hmrcError?.let {
        ErrorSection("Annual Allowances and Adjustments HMRC fetch error :", it)
        // A fetch error stops here, so the data error and warnings are not drawn.
        return false
    }

    // A data load error does not stop rendering, so warnings still follow and true is returned.
    state.dataError?.let {
        ErrorSection(
            "Annual Allowances and Adjustments data load error :",
            it, modifier = Modifier.padding(bottom = 16.dp)
        )
    }

    state.dataLoadWarning?.let {
        Column(modifier = Modifier.padding(bottom = 16.dp)) {
            TitleMedium("Annual Allowances and Adjustments data load warnings :")
            Spacer(Modifier.height(8.dp))
            Text(
                AnnotatedString(
                    text = it, spanStyle = SpanStyle(
                        color = AppColors.swatch12
                    )
                )
            )
        }
    }
    return true
}
