package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.image.BufferedImage

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation

/**
 * Shows either the tax calculation report or an error view, inside a fixed 1200 by 1000 dp dialog.
 */
@Composable
fun TaxCalculationDialog(
  activeAccount: ActiveAccount,
  isTestMode: Boolean,
  obligation: FinalDeclarationObligation?,
  submissionProgress: SubmitStatus,
  individualTaxCalculation: IndividualCalculation,
  onConfirmDeclaration: (
    taxYear: String,
    calculationId: String
  ) -> Unit,
  onPrint: (pages: List<BufferedImage>) -> Unit,
  onDismiss: () -> Unit
) {
  // With no obligation, the title shows no tax year and just reads "Tax Calculation ".
  showAppDialog(
    title = "Tax Calculation ${obligation?.taxYear ?: ""}",
    width = 1_200.dp,
    height = 1_000.dp,
    onDismiss = onDismiss,
    titleContent = { Icon(icon = Icons.Calculate, size = 24.dp) }
  ) {
    // Show an error view if the calculation has not been fully completed or HMRC returns an
    // error code when checking for messages.
    if (individualTaxCalculation.calculation == null || individualTaxCalculation.messages?.error != null) {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Icon(icon = Icons.Error, size = 80.dp, tintColor = Colors.Error)

        Space(height = 20.dp)

        val errorHeading = remember { "Something went wrong" }

        Text(text = errorHeading, fontSize = 24.sp)

        // The text is built once and kept across recompositions, so the line-break trimming does
        // not rerun.
        val message = remember {
          """
          ProtectedCompany is unable to load your tax calculation at this time. Please wait for a
          few minutes and try again later.
          """
            .trimLineBreaksToSpace()
        }

        Text(text = message, color = Colors.Error)
      }
    } else {
      // Reaching here requires a non-null obligation, or the !! throws. The confirm callback
      // passes the obligation's tax year and this calculation's ID.
      taxCalculationReport(
        activeAccount = activeAccount,
        isTestMode = isTestMode,
        obligation = obligation!!,
        calculation = individualTaxCalculation.calculation,
        submissionProgress = submissionProgress,
        onConfirmDeclaration = {
          onConfirmDeclaration(obligation.taxYear, individualTaxCalculation.calculation.calculationId)
        },
        onPrint = onPrint
      )
    }
  }
}
