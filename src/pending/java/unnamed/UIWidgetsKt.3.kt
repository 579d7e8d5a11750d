package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.ValueMap

@Composable
fun SourceLabelRow(
    label: String,
    displayControl: DisplayControl
) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val alpha = if (displayControl.showAsGrey) 0.55f else 1f
    val headlineStyle = MaterialTheme.typography.headlineSmall.copy(
        color = onSurface.copy(alpha = alpha)
    )

    Row(
        modifier = Modifier
            .fillMaxWidth().rowHighlight(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = label,
                style = headlineStyle
            )
        }
    }
}


// Labels a row with prefix + the entry's display label + postFix.
@Composable
fun SourceLabelRow(
    prefix: String? = "",
    dse : Map.Entry<ValueMap, DataCell>?,
    postFix: String? = "",
    displayControl: DisplayControl
) {
    // A missing entry or key shows as "???Name".
    val label = dse?.key?.let {
        ValueMatcher.getDisplayLabel(it)
    } ?: "???Name"

    // A null prefix or postFix is interpolated as the text "null".
    SourceLabelRow( "$prefix$label$postFix", displayControl)
}

@Composable
fun SourceComparisonRow(
    label: String,
    value: String?,
    newVal: String? = null,
    source: String,
    displayControl: DisplayControl
) {
    // Greyed rows are dropped before anything is composed, unless greyed display is turned on.
    if (displayControl.showAsGrey && !displayControl.showGreyed)
    {
        return //skip
    }

    // compareStr is null when newVal is null, so no arrow is drawn. When newVal equals value, the
    // row either shows "unchanged" or is dropped when showUnchanged is off.
    val compareStr = if(newVal != null && newVal == value)
    {
        if (!displayControl.showUnchanged)
        {
            return
        }
        "unchanged"
    }
    else newVal

    val rowTextColour = MaterialTheme.colorScheme.run {
        onSurface.copy(alpha =
            if (displayControl.showAsGrey) {
                0.55f
            } else {
                1f
            }
        )
    }
    val rowTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = rowTextColour
    )

    Row(
        modifier = Modifier
            .fillMaxWidth().rowHighlight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 350, 250 and 420 split the row width out of 1020. The label gets about 34%,
        // the values about 25% and the source about 41%.
        Text(
            modifier = Modifier.weight(350f),
            text = label,
            style = rowTextStyle,
        )
        Row(
            modifier = Modifier.weight(250f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A null value shows as "absent".
            Text(
                modifier = Modifier.weight(1f),
                text = value ?: "absent",
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = rowTextStyle
            )
            compareStr?.let { newStr ->
                val fWeight = if (newStr == "unchanged") FontWeight.Normal else FontWeight.Medium
                Text(
                    text = " -> ",
                    fontWeight = fWeight,
                    style = rowTextStyle
                )
                Text(
                    modifier = Modifier.padding(end = 8.dp).weight(1f),
                    text = newStr,
                    fontWeight = fWeight,
                    textAlign = TextAlign.End,
                    style = rowTextStyle
                )
            }
        }

        Text(
            modifier = Modifier.weight(420f),
            text = source,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = rowTextStyle
        )
    }
}


@Composable
fun scrollableLazyList(
    displayControl: DisplayControl,
    vRB: ViewRowBuilder
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(500.dp)
    ) {
        val availableHeightPx = with(LocalDensity.current) { maxHeight.toPx() }
        // The pixel height is divided by the plain number 75, with no density conversion. At
        // density 2, 500.dp is 1000 px, and 1000 / 75 gives 13 rows. The result is never below 1.
        val maxVisibleRows = (availableHeightPx / 75.dp.value).toInt().coerceAtLeast(1)


        LazyColumn (
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
        ) {
            // All diff pairs sit in a single lazy item, so they are composed together and come
            // before the data rows.
            item {
                vRB.recV.viewDiffPairs.forEach { diffP ->
                    SourceLabelRow("${diffP.loc}: ", diffP.valOld, "[${diffP.status}] CHANGED from ${diffP.valNew?.value?.classTag}", displayControl)
                    SourceComparisonRow(
                        label = diffP.oldField,
                        value = diffP.oldVal,
                        newVal = diffP.newVal,
                        source = diffP.display?: diffP.djsonTag?: diffP.oldField,
                        displayControl = displayControl
                    )
                }
            }
            items(vRB.dataRowList) { sRowVal ->
                if (!sRowVal.isGreyed || displayControl.showGreyed){
                    if (sRowVal.isNewLabel) {
                        val header = @Composable {
                            SourceLabelRow(sRowVal.prefix, sRowVal.source, sRowVal.postFix, displayControl)
                        }
                        if (displayControl.isStandard) {
                            Row {
                                header()
                                Spacer(modifier = Modifier.height(4.dp))
                                // replace with colorScheme.surfaceVariant for bespoke look
                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
                            }
                        } else {
                            header()
                        }

                    }
                    SourceComparisonRow(sRowVal.label, sRowVal.valueString, source = sRowVal.source.value?.srcFToken?:"-", displayControl = displayControl)
                }

            }

            // Short lists are padded with empty highlighted rows up to maxVisibleRows. With 13
            // visible rows and 5 data rows, 8 spacers are added. The count uses the full list
            // size, including rows hidden as greyed.
            if (vRB.dataRowList.size < maxVisibleRows) {
                items(maxVisibleRows - vRB.dataRowList.size) {
                    Spacer(modifier = Modifier.fillMaxWidth().rowHighlight())
                }
            }
        }
    }

}
