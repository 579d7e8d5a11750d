/*
 * Renders the header, tab switch and adjustment rows of a business source adjustable summary
 * screen, all driven by a ReportSection model and a submission status. BSASHeaderRow shows the
 * summary's labelled fields, a submit button with a status message, and a timestamped submission
 * result line. It then draws a divider and a loading, error or warning state, and returns true
 * only when the caller may go on to render the body. BSASTabRow switches between the adjustments
 * and calculations views, or prints a single title in print mode. BSASAdjustmentRows renders one
 * labelled block of entries.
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
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.ValueMap

// ═════════════════════════════════════════════════════════════════════════════════
// BSAS WIDGETS — header, tab and adjustment row composables
// ═════════════════════════════════════════════════════════════════════════════════

@Composable
fun BSASHeaderRow( bsasDataModel: ReportSection<*, *>, submissionProgress: SubmitStatus, isPrint: Boolean, onSubmit: () -> Unit, businessName: String? = null ) : Boolean {

  // ── detect an in-flight HMRC call ─────────
  val isInProgress = submissionProgress is SubmissionProgress.HmrcWait

  // salesData may be null; the Requested and Adjusted fields then show an empty string, as they
  // also do when formatDate returns null.
  val businessSalesSection = bsasDataModel.salesData

  Row( verticalAlignment = Alignment.CenterVertically ) {

    Column( Modifier.padding( 16.dp ).widthIn( max = 400.dp )
    ) {

      if ( !businessName.isNullOrBlank() ) LabelledValue( "Business Name" , businessName )

      LabelledValue( "Tax Year" , bsasDataModel.key )

      LabelledValue( "Status" , bsasDataModel.salesId )

      LabelledValue( "Requested" , when ( businessSalesSection ) {
        null -> ""
        else -> DateFormatter.formatDate( businessSalesSection.subtitle ) ?: ""
      } )

      LabelledValue( "Adjusted" , when ( businessSalesSection ) {
        null -> ""
        else -> DateFormatter.formatDate( businessSalesSection.typeName ) ?: ""
      } )

    }

    // The action area is hidden while the model is still empty and in print output.
    if ( !bsasDataModel.isEmpty && !isPrint ) {

      Row( Modifier.padding( start = 48.dp ) , horizontalArrangement = Arrangement.spacedBy( 16.dp ) , verticalAlignment = Alignment.CenterVertically
      ) {

        // The button appears only for a complete model and is disabled during HmrcWait, so a
        // second submit cannot start while a call is pending; its label depends on hasData.
        if ( bsasDataModel.isComplete ) Button( onSubmit , enabled = !isInProgress ) {
          Text( if ( bsasDataModel.hasData ) "Send to HMRC" else "Declare Zero Adjustments" )
        }

        // A message is built only when neither returnError nor salesError is set, otherwise it is
        // null and nothing is shown. hasSalesText is checked before hasData, so with hasSalesText
        // true and a complete entry the zero-adjustments-accepted text wins.
        val  message =
          if ( bsasDataModel.returnError == null && bsasDataModel.salesError == null ) {

            when {

              bsasDataModel.hasSalesText -> {
                if ( businessSalesSection?.entry?.isComplete == true ) "✅ HMRC has accepted your zero adjustments declaration"
                else "✅ HMRC has applied your adjustments"
              }

              bsasDataModel.hasData -> "❌ No adjustments have been submitted to HMRC yet"

              else -> "❌ My file holds no adjustments, zero adjustments will be declared"
            }

          }
          else {

            null

          }

        if ( message != null ) { Text( message ) }

      }

    }

  }


  Row( Modifier.padding( start = 16.dp ) , verticalAlignment = Alignment.Top ) {

    // Names the action in the result line: "zero adjustments declaration" when finalReturn is
    // complete, otherwise "submission".
    val  feature8 =
      if ( bsasDataModel.finalReturn?.isComplete == true ) "zero adjustments declaration" else "submission"

    // A null color falls back to Color.Unspecified, and any status other than wait, success or
    // failure gives null text, so no line is rendered.
    val  (text , color : Color?) =

      when ( submissionProgress ) {

        is SubmissionProgress.HmrcWait -> "Waiting for HMRC response..." to null

        is SubmissionProgress.Success -> {

          val intro =

            " 100PcMTD - Successful " + ( if ( submissionProgress.testMode ) "test" else "" ) + " "

          val userReport = submissionProgress.resultId

          // The line is the timestamp, then intro, feature8, " with ID : " and the result ID,
          // shown in swatch8.
          AgentPaths.formatTimestamp( submissionProgress.instant , false ) + intro + feature8 + " with ID : " + userReport to AppColors.swatch8
        }

        is SubmissionProgress.Failure -> AgentPaths.formatTimestamp( submissionProgress.instant , false ) + " 100PcMTD - Failed $feature8 : ${submissionProgress.error.message}" to AppColors.swatch13

        else                    -> null to null
      }

    text?.let { Text( it , color = color ?: Color.Unspecified , style = MaterialTheme.typography.bodyLarge ) }

  }

  // The divider is drawn before the early returns, so it appears in every state, including
  // loading.
  HorizontalDivider( Modifier.padding( top = 16.dp , bottom = 16.dp ) )

  // ── 0. Global loading ───────────────────
  if ( bsasDataModel.isEmpty ) {

    // While the model is empty only a spinner is shown, and false tells the caller to skip the
    // body.
    CircularProgressIndicator()

    return false
  }

  // ── 1. Business Source Adjustable Summary fetch error

  bsasDataModel.salesError?.let { error ->

    ErrorSection( "Business Source Adjustable Summary HMRC fetch error :" , error )

    // A summary fetch error stops body rendering.
    return false
  }

  // A data load error is shown but does not stop rendering, so the function can still return true.
  bsasDataModel.returnError?.let { error -> ErrorSection( "Business Source Adjustments data load error :" , error , Modifier.padding( bottom = 16.dp ) ) }

  bsasDataModel.currentWarning?.let { warning -> Column( Modifier.padding( bottom = 16.dp ) ) { TitleMedium( "Business Source Adjustments data load warnings :" ) ; Spacer( Modifier.height( 8.dp ) ) ; Text( AnnotatedString( warning , SpanStyle( color = AppColors.swatch12 ) ) ) } }

  // True means the model is loaded and has no summary fetch error.
  return true

}

@Composable
fun BSASTabRow( displayType: String , calculationTitle: String , isPrint: Boolean ,
            onDisplayTypeChange: ( String ) -> Unit
) {
  // Any displayType other than "adjustments" counts as the calculations view, index 1.
  val isAdjustments = displayType == "adjustments"
  val printLabel = if ( isAdjustments ) "Adjustments" else calculationTitle

  if ( !isPrint )
  {
    // The tab index and each tab's selected flag use the same rule, so they stay in step.
    PrimaryTabRow( selectedTabIndex = if ( isAdjustments ) 0 else 1 ) {
      listOf(
        "adjustments" to "Adjustments" ,
        "calculations" to calculationTitle
      ).forEachIndexed { tabIndex , (value , label ) ->
        Tab(
          selected = ( if ( isAdjustments ) 0 else 1) == tabIndex ,
          onClick = { onDisplayTypeChange( value ) } ,
          text = {
            Text( label, fontWeight = FontWeight.SemiBold, style =  MaterialTheme.typography.titleLarge )
          }
        )
      }
    }

    Spacer( Modifier.height( 32.dp ) )
  }
  else
  {
    // Print output has no tabs and shows only the current view's label as a title.
    Row( Modifier.padding( vertical = 16.dp ) , verticalAlignment = Alignment.Top ) {
      Text( printLabel,color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style =
        MaterialTheme.typography.titleLarge )
    }
  }

}

@Composable
fun BSASAdjustmentRows(
  label: String,
  entries: Collection<Map.Entry<ValueMap, DataCell?>>?,
  displayControl: DisplayControl
) {
  // Null entries render nothing, not even the spacer, while an empty collection still renders the
  // label row.
  if ( entries == null ) return

  Spacer(Modifier.height(8.dp))
  // The label row is drawn first and the entry rows after it, using the same displayControl.
  SourceLabelRow(label, displayControl)
  entryComparisonRows("", entries, null, displayControl)
}
