/*
 * Shows rows in a scrollable list inside a box fixed at 500.dp high, using how many 75.dp rows fit
 * in that height to decide how much blank padding to add. The diff pairs from vRB.recV come first,
 * each as a label row followed by a comparison row. Then each entry of vRB.dataRowList becomes a
 * comparison row, with a label header before it when it starts a new group. Entries flagged as
 * greyed are skipped unless displayControl.showGreyed is set. The same visibility rule decides how
 * many padding rows are added at the end.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.testTag

// Waits for ViewRowBuilder, which no file holds and nothing calls this with.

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
        // maxHeight comes from the box constraints, which the 500.dp height modifier bounds, so
        // the row estimate follows that fixed height rather than the full screen.
        val availableHeightPx = with(LocalDensity.current) { maxHeight.toPx() }
        // The pixel height is divided by the 75.dp row height converted to pixels. At
        // density 2, 500.dp is 1000 px, and 1000 / 150 gives 6 rows. The result is never below 1.
        val maxVisibleRows = (availableHeightPx / with(LocalDensity.current) { 75.dp.toPx() }).toInt().coerceAtLeast(1)


        LazyColumn (
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
        ) {
            item {
                // All diff pairs are drawn inside one lazy item, so they are composed together
                // rather than one at a time as the list scrolls.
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
                        // The header is held as a composable lambda, so both layout branches draw
                        // the same label row.
                        val header = @Composable {
                            SourceLabelRow(sRowVal.prefix, sRowVal.source, sRowVal.postFix, displayControl)
                        }
                        // In standard mode the header gets a 4.dp gap and a faint divider;
                        // otherwise it is drawn alone.
                        if (displayControl.isStandard) {
                            Column {
                                header()
                                Spacer(modifier = Modifier.height(4.dp))
                                // replace with colorScheme.surfaceVariant for bespoke look
                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
                            }
                        } else {
                            header()
                        }

                    }
                    // When the source has no value or no srcFToken, "-" is shown instead.
                    SourceComparisonRow(sRowVal.label, sRowVal.valueString, source = sRowVal.source.value?.srcFToken?:"-", displayControl = displayControl)
                }

            }

            // Short lists are padded with empty highlighted rows up to maxVisibleRows. With 13
            // visible rows and 5 data rows, 8 spacers are added. The count uses only the rows
            // that are shown, leaving out rows hidden as greyed.
            val shownRowCount = vRB.dataRowList.count { !it.isGreyed || displayControl.showGreyed }
            // When the shown rows already fill or exceed the visible rows, no padding items are
            // added. The diff-pair item at the top is not part of this count.
            if (shownRowCount < maxVisibleRows) {
                items(maxVisibleRows - shownRowCount) {
                    Spacer(modifier = Modifier.fillMaxWidth().rowHighlight())
                }
            }
        }
    }

}
