/*
 * Shows one business's losses and claims for a tax year as it stands in the file and at HMRC, and
 * lets the user send, update or delete the HMRC copy and print the view. ProcessLossClaimDialog
 * keeps the display toggles in remembered state and passes them to renderContent. For printing it
 * calls renderContent a second time with isPrint set, so the header actions, submit button and
 * status text are left out of the image. renderContent draws the title, then asks renderHeaderRow
 * whether the data should follow, and finally draws the claims and losses sections, which hand old
 * and new entry lists to entryComparisonRows.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage

/**
 * Dialog for processing Losses and Claims - displays the HMRC and file losses and claims, with print and submission/deletion actions.
 */
@Composable
fun ProcessLossClaimDialog(
	lacDataModel       : LossesAndClaimsComparison,
	submissionProgress : SubmitStatus,
	onPrint            : (List<BufferedImage>) -> Unit,
	onSubmit           : (LossesAndClaimsData) -> Unit,
	onDismiss          : () -> Unit
) {
	// This state lives as long as the dialog's composition and is changed only through the
	// onDisplayControlChange callback from the chip row.
	var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = true)) }
	// compareWithPrevious always follows lacDataModel.isSynced, so any value set through
	// onDisplayControlChange is replaced on the next recomposition.
	val shownControl = displayControl.copy(compareWithPrevious = lacDataModel.isSynced)

	showAppDialog(
		title    = "Process Losses and Claims",
		width = 1200.dp,
		height= 1000.dp,
		onDismiss = onDismiss,
		actions = {},
		content  = {
			renderContent(
				lacDataModel,
				submissionProgress,
				shownControl,
				onDisplayControlChange = { displayControl = it },
				onSubmit = onSubmit,
				headerActions = {
					DialogHeaderActions(
						onPrint = {
							onPrint(listOf(PrintUtil.renderToImage {
								// Reuses the live model and display control, with isPrint added;
								// onSubmit and onDisplayControlChange fall back to their
								// do-nothing defaults, so the image has no working controls.
								renderContent(lacDataModel, submissionProgress, shownControl.copy(isPrint = true))
							}))
						},
						onDismiss = onDismiss
					)
				}
			)
		}
	)
}

/**
 * Losses and Claims view; [headerActions] are not shown when printing.
 */
@Composable
fun renderContent(
	lacDataModel           : LossesAndClaimsComparison,
	submissionProgress     : SubmitStatus,
	displayControl         : DisplayControl,
	onDisplayControlChange : (DisplayControl) -> Unit = {},
	onSubmit               : (LossesAndClaimsData) -> Unit = {},
	headerActions          : @Composable () -> Unit = {}
) {
	// Remembered at this call site, so the print render gets its own scroll state and does not
	// share the dialog's position.
	val scrollState = rememberScrollState()
	val isPrint = displayControl.isPrint

	Column(Modifier.fillMaxSize()) {
		val summary = lacDataModel.businessSummary
		// Picks the title from the raw type string; an unmatched type shows in the text, so "xyz"
		// gives "Unknown business type xyz".
		val title = when (summary.typeOfBusiness) {
			"uk-property"      -> "UK Property Losses and Claims"
			"self-employment"  -> "Self-Employment Losses and Claims"
			"foreign-property" -> "Foreign Property Losses and Claims"
			else               -> "Unknown business type ${summary.typeOfBusiness}"
		}

		Row(verticalAlignment = Alignment.CenterVertically) {
			Text(
				text = title,
				color = MaterialTheme.colorScheme.primary,
				style = MaterialTheme.typography.titleLarge,
				fontWeight = FontWeight.SemiBold
			)
			// Only self-employment businesses show their description next to the title.
			if (summary.isSelfEmployment()) {
				Spacer(Modifier.width(48.dp))
				TitleMedium(summary.description)
			}
			// The weighted spacer takes the free width, which pushes headerActions to the right
			// edge.
			Spacer(Modifier.weight(1f))
			if (!isPrint) headerActions()
		}

		// dataSubmission is read on click, not at composition, so the latest value is sent; when
		// it is null the click does nothing.
		val submitAction : () -> Unit = {
			val data = lacDataModel.dataSubmission
			if (data != null) onSubmit(data)
		}
		val showData = renderHeaderRow(lacDataModel, submissionProgress, isPrint, submitAction)
		// A false result means the model is still loading or the HMRC fetch failed, so nothing is
		// drawn below the divider.
		if (!showData) return

		val (lac, newLac) = lacDataModel.displaySubmissions

		when {
			// With no displayed data there is nothing to compare, so only the header is shown.
			lac == null -> {
				return
			}

			// Neither the file nor HMRC holds data, so a message replaces the comparison.
			!lacDataModel.hasLocalData && !lacDataModel.hasHmrcData -> {
				Spacer(Modifier.height(8.dp))
				TitleMedium("No Losses and Claims data has been declared")
				return
			}

			else -> {
				// When synced, each row shows a change from old to new, so the column header says
				// so.
				val valueHeader = if (lacDataModel.isSynced) "Old Value -> New Value" else "Value"

				// Drops the "hideNotPresent" chip when comparing with the previous value and the
				// "hideUnchanged" chip otherwise, so only the toggle that fits the current mode is
				// offered.
				dataTitleChipButtonsRow(
					sourceList = listOf("Description", valueHeader, "Ref"),
					km = displayControl,
					onChange = onDisplayControlChange,
					excludeList = if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf("hideUnchanged")
				)

				Row {
					Column(
						Modifier.weight(1f).verticalScroll(scrollState),
						verticalArrangement = Arrangement.spacedBy(16.dp)
					) {
						// The submission date is shown only when set and is labelled as coming
						// from HMRC.
						lac.submittedOn?.let {
							Spacer(Modifier.height(8.dp))
							SourceValueRow(
								label = "Submitted On",
								value = DateFormatter.formatDate(it),
								source = "HMRC", displayControl = displayControl
							)
						}

						renderClaimsSection(lac, newLac, displayControl)
						renderLossesSection(lac, newLac, displayControl)
					}

					VerticalScrollbar(
						adapter = rememberScrollbarAdapter(scrollState),
						modifier = Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight()
					)
				}
			}
		}
	}
}

/**
 * Header with the tax year details, submit button and submission status.
 *
 * @return whether the losses and claims data should be shown below it
 */
@Composable
private fun renderHeaderRow(
	lacDataModel       : LossesAndClaimsComparison,
	submissionProgress : SubmitStatus,
	isPrint            : Boolean,
	onSubmit           : () -> Unit
) : Boolean {
	// Disables the submit button while a request is in flight, so a second one cannot start.
	val waitingForHmrc = submissionProgress is SubmissionProgress.HmrcWait

	Row(verticalAlignment = Alignment.CenterVertically) {
		Column(Modifier.padding(16.dp).widthIn(max = 300.dp)) {
			LabelledValue("Tax Year", lacDataModel.taxYear)
			LabelledValue("Due by", lacDataModel.taxYearEnd)
			// Status is left blank until loading completes.
			LabelledValue("Status", if (lacDataModel.isIncomplete) "" else lacDataModel.declaredStatus)
		}

		// The submit button and status are hidden while loading and in printed output.
		if (!lacDataModel.isIncomplete && !isPrint) {
			Row(
				Modifier.padding(start = 48.dp),
				horizontalArrangement = Arrangement.spacedBy(16.dp),
				verticalAlignment = Alignment.CenterVertically
			)
			{
				// The button shows only for valid data; it reads "Update HMRC" when HMRC already
				// holds a declaration.
				if (lacDataModel.isValid)
					Button(onSubmit, enabled = !waitingForHmrc) { Text(
						if (lacDataModel.hasHmrcData) {
							"Update HMRC"
						}
						else {
							"Send to HMRC"
						}
					) }

				// Order matters: either error suppresses the status line because an error section
				// is shown below. For example, HMRC data present, no file data and no match gives
				// the deletion message.
				val statusText = when {
					lacDataModel.dataError != null -> null
					lacDataModel.hmrcError != null -> null
					lacDataModel.isMatched     -> "✅ HMRC records match my file data"
					!lacDataModel.hasHmrcData      -> "❌ No data has been submitted to HMRC yet"
					!lacDataModel.hasLocalData     -> "❌ HMRC declaration will be deleted as my file holds no data"
					else                           -> "❌ HMRC records need updating"
				}

				statusText?.let { Text(it) }
			}
		}
	}


	// Each branch yields a text and colour pair; a null colour falls back to Color.Unspecified,
	// and other progress states show no message.
	val (message, messageColor) = when (submissionProgress) {
		is SubmissionProgress.HmrcWait ->	"Waiting for HMRC response..." to null

		is SubmissionProgress.Success -> {
			val s1 = if (submissionProgress.testMode) "test" else ""
			// With no local data the request deletes the HMRC declaration, so it is reported as a
			// deletion.
			val s2 = if (lacDataModel.hasLocalData) "submission" else "deletion"
			val s3 = "${AgentPaths.formatTimestamp(submissionProgress.instant, false)} 100PcMTD - Successful $s1 $s2 with ID : ${submissionProgress.resultId}"
			s3 to AppColors.swatch8
		}
		is SubmissionProgress.Failure -> {
			// The same rule as in the success message: no local data means the failed request was
			// a deletion.
			val s2 = if (lacDataModel.hasLocalData) "submission" else "deletion"
			val s3 = "${AgentPaths.formatTimestamp(submissionProgress.instant, false)} 100PcMTD - Failed $s2 : ${submissionProgress.error.message}"
			s3 to AppColors.swatch13
		}
		else -> null to null
	}

	Row(Modifier.padding(start = 16.dp)) {
		message?.let { Text(it, color = messageColor ?: Color.Unspecified, style = MaterialTheme.typography.bodyLarge) }
	}
	HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))

	// Shows a spinner and stops the caller drawing data until the model is complete.
	if (lacDataModel.isIncomplete) {
		CircularProgressIndicator()
		return false
	}

	// An HMRC fetch error hides the data, but a data load error below only adds an error section
	// and still returns true.
	lacDataModel.hmrcError?.let {
		ErrorSection("Losses and Claims HMRC fetch error :", it)
		return false
	}

	lacDataModel.dataError ?. let {
		ErrorSection("Losses and Claims data load error :", it, modifier = Modifier.padding(bottom = 16.dp))
	}

	return true
}

@Composable
private fun renderClaimsSection(
	lac            : LossesAndClaimsData?,
	newLac         : LossesAndClaimsData?,
	displayControl : DisplayControl
) {
	Text(
		"Claims",
		color = MaterialTheme.colorScheme.primary,
		style = MaterialTheme.typography.titleLarge,
		fontWeight = FontWeight.SemiBold
	)
	Column(Modifier.padding(start = 16.dp)) {
		// Missing old claims become an empty list, while missing new claims stay null and are
		// passed to entryComparisonRows unchanged.
		val old = lac?.claims?.getDataEntries()    ?: emptyList()
		val new = newLac?.claims?.getDataEntries()
		entryComparisonRows(entriesG = old, entriesH = new, displayControl = displayControl)
	}
}

@Composable
private fun renderLossesSection(
	lac            : LossesAndClaimsData?,
	newLac         : LossesAndClaimsData?,
	displayControl : DisplayControl
) {
	Text(
		"Losses",
		color = MaterialTheme.colorScheme.primary,
		style = MaterialTheme.typography.titleLarge,
		fontWeight = FontWeight.SemiBold
	)
	Column(Modifier.padding(start = 16.dp)) {
		// Same rule as for claims: old losses default to an empty list, and new losses may be
		// null.
		val old = lac?.losses?.getDataEntries()    ?: emptyList()
		val new = newLac?.losses?.getDataEntries()
		entryComparisonRows(entriesG = old, entriesH = new, displayControl = displayControl)
	}
}
