/*
 * Shows one business's details and its HMRC income source summary as a scrollable report dialog.
 * BusinessDetailDialog reads a BusinessDetailExtended and fills a LazyColumn inside showAppDialog
 * with sections. Each section is a SectionHeader followed by an InfoTable or plain text. The
 * summary section reflects the state of detailEx.bissRes: loading, failed, present with data, or
 * empty. Optional sections and rows are added only when their fields are non-empty, and
 * formatCurrency renders the pound amounts in the summary.
 */
package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds every section in one pass from detailEx, so the dialog shows whatever bissRes holds each
 * time it is composed; it redraws only if the composition is run again with new data.
 */
@Composable
fun BusinessDetailDialog(
    detailEx: BusinessDetailExtended,
    onDismiss: () -> Unit
) {
    val businessDetail = detailEx.businessDetail

    showAppDialog(
        title = "Business Detail Report",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss
    ) {
        // Each item below is one section, and the 16 dp spacing separates sections rather than the
        // rows inside them.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Basic Information
            item {
                SectionHeader("Basic Information")
                // Trading name, trading type and year of migration are spread in as a one-element
                // array or an empty one, so an empty string leaves out the whole row. Business ID,
                // type of business and reporting type always get a row, even when their value is
                // empty.
                InfoTable(
                    listOf(
                        "Business ID" to businessDetail.businessId,
                        "Type of Business" to businessDetail.typeOfBusiness,
                        *if (businessDetail.tradingName.isNotEmpty()) {
                            arrayOf("Trading Name" to businessDetail.tradingName)
                        } else emptyArray(),
                        *if (businessDetail.tradingType.isNotEmpty()) {
                            arrayOf("Trading Type" to businessDetail.tradingType)
                        } else emptyArray(),
                        *if (businessDetail.yearOfMigration.isNotEmpty()) {
                            arrayOf("Year of Migration" to businessDetail.yearOfMigration)
                        } else emptyArray(),
                        "Quarterly Reporting Type" to businessDetail.reportingType.value
                    )
                )
            }

            // Income Source Summary
            item {
                SectionHeader("Income Source Summary")
                // A null result means the summary has not arrived yet. getOrNull gives null for a
                // failure as well, so summary alone cannot tell loading from failure.
                val result = detailEx.bissRes
                val summary = result?.getOrNull()
                // The branches are checked in order: null first, then failure, so the later
                // branches only see a successful result.
                when {
                    result == null -> {
                        Text("Loading...", modifier = Modifier.padding(start = 8.dp))
                    }
                    result.isFailure -> {
                        val error = result.exceptionOrNull()
                        // In test mode, a failure whose message contains "No permission" shows a
                        // waiting notice instead of the error text. Any other failure, or the same
                        // failure outside test mode, shows the message in the error colour.
                        if (SettingsStore.testModeActive &&
                            error?.message?.contains("No permission") == true) {
                            Text(
                                "Waiting for HMRC to grant API permission to 100PcMTD",
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        } else {
                            Text(
                                "Unable to retrieve the summary from HMRC: ${error?.message}",
                                modifier = Modifier.padding(start = 8.dp),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // A success whose value is null, or whose hasData returns false, falls through
                    // to the "no summary" message below.
                    summary != null && summary.hasData() -> {
                        // Rows are collected in a fixed order: totals, outstanding income, profit,
                        // then loss. A group that is null adds nothing. Inside a present group,
                        // the non-null amounts always get a row and the nullable ones only when
                        // set.
                        val rows = buildList {
                            summary.total?.let { t ->
                                add("Total Income" to "£${formatCurrency(t.income)}")
                                add("Total Expenses" to "£${formatCurrency(t.expenses)}")
                                t.additions?.let { add("Total Additions" to "£${formatCurrency(it)}") }
                                t.deductions?.let { add("Total Deductions" to "£${formatCurrency(it)}") }
                                t.accountingAdjustments?.let {
                                    add("Accounting Adjustments" to "£${formatCurrency(it)}")
                                }
                            }
                            summary.outstandingBusinessIncome?.let {
                                add("Outstanding Business Income" to "£${formatCurrency(it)}")
                            }
                            // Adjusted profit is optional, but net and taxable profit are always
                            // listed whenever a profit object exists. For example, net 1234.5 is
                            // shown as "£1,234.50".
                            summary.profit?.let { p ->
                                p.adjusted?.let { add("Adjusted Profit" to "£${formatCurrency(it)}") }
                                add("Net Profit" to "£${formatCurrency(p.net)}")
                                add("Taxable Profit" to "£${formatCurrency(p.taxable)}")
                            }
                            summary.loss?.let { l ->
                                add("Net Loss" to "£${formatCurrency(l.net)}")
                                add("Taxable Loss" to "£${formatCurrency(l.taxable)}")
                            }
                        }
                        InfoTable(rows)
                    }
                    else -> {
                        Text(
                            "HMRC has no income source summary for this tax year",
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }

            // Address
            val postcode = businessDetail.postcode
            val country = businessDetail.country
            val addressLines = businessDetail.addressLines
            // The address section appears if any one of its three parts has content. Each part is
            // then checked again, so an empty postcode or country gets no labelled row.
            if (postcode.isNotEmpty() || country.isNotEmpty() || addressLines.isNotEmpty()) {
                item {
                    SectionHeader("Business Address")
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // Address lines are printed as given, one Text per line, without filtering
                        // out blank entries.
                        addressLines.forEach { line ->
                            Text(line)
                        }
                        if (postcode.isNotEmpty()) {
                            Row {
                                Text("Postcode: ", fontWeight = FontWeight.Bold)
                                Text(postcode)
                            }
                        }
                        if (country.isNotEmpty()) {
                            Row {
                                Text("Country: ", fontWeight = FontWeight.Bold)
                                Text(country)
                            }
                        }
                    }
                }
            }

            // Important Dates
            item {
                // Both dates are always listed, so a business with no cessation date shows that
                // row with an empty value.
                SectionHeader("Important Dates")
                InfoTable(
                    listOf(
                        "Commencement Date" to businessDetail.commencementDate,
                        "Cessation Date" to businessDetail.cessationDate
                    )
                )
            }

            // Quarterly Type Choice
            val quarterlyPeriodType = businessDetail.quarterlyTypeChoice?.quarterlyPeriodType ?: ""
            val taxYearOfChoice = businessDetail.quarterlyTypeChoice?.taxYearOfChoice ?: ""
            // A missing quarterlyTypeChoice turns both values into empty strings, which hides the
            // section. If only one of the two is set, the other still gets a row with an empty
            // value.
            if (quarterlyPeriodType.isNotEmpty() || taxYearOfChoice.isNotEmpty()) {
                item {
                    SectionHeader("Quarterly Reporting")
                    InfoTable(
                        listOf(
                            "Quarterly Period Type" to quarterlyPeriodType,
                            "Tax Year of Choice" to taxYearOfChoice
                        )
                    )
                }
            }

            // Latency Details
            businessDetail.latencyDetails?.details?.let { details ->
                item {
                    // The latency details are already field–value pairs, so they are passed to
                    // InfoTable without changes. The section is skipped only when latencyDetails
                    // or its details is null, so an empty list still shows a header with no rows.
                    SectionHeader("Latency Details")
                    InfoTable(details)
                }
            }
        }
    }
}

/**
 * Draws a section title in bold 20 sp with a thin outline-coloured divider beneath it, spanning
 * the full width.
 */
@Composable
fun SectionHeader(title: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    ) {
        Text(
            text = title,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outline
        )
    }
}

/**
 * Draws a bordered two-column table. A "Field"/"Value" header sits on a surfaceVariant background,
 * and each pair gets a half-dp divider above it. Both columns have weight 1, so each takes half
 * the width. An empty list draws only the header.
 */
@Composable
fun InfoTable(rows: List<Pair<String, String>>) {
    Column(
        modifier = Modifier.fillMaxWidth().border(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
            shape = RoundedCornerShape(4.dp)
        )
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Row(modifier = Modifier.padding(8.dp)) {
                Text(
                    text = "Field",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "Value",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        rows.forEach { (field, value) ->
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
            Row(
                modifier = Modifier.padding(8.dp)
            ) {
                Text(
                    text = field,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = value,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Uses the default locale, with grouping and exactly two decimals. For example, 1234.5 gives
 * "1,234.50" where the comma groups thousands. The caller adds the pound sign.
 */
private fun formatCurrency(amount: Double): String =
    "%,.2f".format(amount)
