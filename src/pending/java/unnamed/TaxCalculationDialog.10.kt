package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
private fun ColumnScope.personalInformationSection(
  information: IndividualCalculation.Inputs.PersonalInformation
) {
  SectionHeader("Personal Information")
  // Rows appear in the order added, and any null optional field drops its row entirely.
  buildList {
    add("Identifier" to information.identifier)
    add("Tax Regime" to information.taxRegime)
    information.dateOfBirth?.let { add("Date of Birth" to DateFormatter.formatDate(it)) }
    information.statePensionAgeDate?.let { add("State Pension Age Date" to DateFormatter.formatDate(it)) }
    information.itsaStatus?.let { add("ITSA Status" to it) }
    information.uniqueTaxpayerReference?.let { add("UTR" to it) }
    information.marriageAllowance?.let { add("Marriage Allowance" to it) }
    // The Boolean is shown as Yes or No.
    information.class2VoluntaryContributions?.let { add("Class 2 Voluntary Contributions" to if (it) "Yes" else "No") }
    // An empty plan list is skipped as well as null, so the table never shows a Student Loan row
    // with a blank value.
    information.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
      add("Student Loan Plan(s)" to plans.joinToString(", ") { it.planLabel() })
    }
  }
    .let { InfoTable(rows = it) }
}

@Composable
private fun personalInformationCard(information: IndividualCalculation.Inputs.PersonalInformation) {
  sectionCard {
    personalInformationSection(information)
  }
}

@Composable
private fun taxBandRow(values: List<String>, weight: Float) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(8.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Start
  ) {
    // Every cell gets the same weight, so the columns split the row width equally; with three
    // values each takes a third.
    values.forEach { value ->
      Text(
        text = value,
        textAlign = TextAlign.End,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.weight(weight)
      )
    }
  }
}
