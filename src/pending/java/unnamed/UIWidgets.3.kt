package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.VatAccountState

/**
 * Returns one row per key of ieReturnDetailsMap, then at most one VAT row, each with three cells:
 * action, column 0, column 1. Returns an empty list when neither state has data.
 */
fun buildRows(
    niReturnsState: NiReturnsState?,
    vatState: VatAccountState?,
    labelColMin: Long,
    valueColMin: Long,
    isLinked: Boolean = false,
    onNav: ((NavSection) -> Unit)? = null
): List<List<@Composable () -> Unit>> = buildList {
    val ieDetails = niReturnsState?.ieReturnDetailsMap
    if (niReturnsState != null && ieDetails != null) {
        val displayNamesMap = niReturnsState.businessData?.displayNames ?: emptyMap()
        ieDetails.keys.forEach { uuid ->
            val displayName = displayNamesMap[uuid] ?: uuid
            val detailsForBiz = niReturnsState.getIEDetailsToShow(uuid)
            // A fresh ref per row, starting at valueColMin, so one row's value never carries into
            // the next.
            val refValueColMin = Ref.LongRef()
            refValueColMin.element = valueColMin
            // The detail cells are built before the shared value is read for the action cell
            val detailColumn0 = detailContent(detailsForBiz, labelColMin, valueColMin, refValueColMin, 0)
            val detailColumn1 = detailContent(detailsForBiz, labelColMin, valueColMin, refValueColMin, 1)
            add(listOf(
                actionContent(isLinked, onNav, valueColMin, displayName, NavSection.BusinessRefId(uuid, displayName), refValueColMin.element),
                detailColumn0,
                detailColumn1
            ))
        }
    }
    val vatObs = vatState?.vatObs?.obligations
    // Only one VAT row is added, however many obligations there are.
    if (vatState != null && !vatObs.isNullOrEmpty()) {
        val filteredObs = vatState.getObligationsToShow()
        val refValueColMin = Ref.LongRef()
        refValueColMin.element = valueColMin
        val obligationColumn0 = obligationContent(filteredObs, labelColMin, valueColMin, refValueColMin, 0)
        val obligationColumn1 = obligationContent(filteredObs, labelColMin, valueColMin, refValueColMin, 1)
        add(listOf(
            actionContent(isLinked, onNav, valueColMin, NavSection.ErrorTab.label, NavSection.ErrorTab, refValueColMin.element),
            obligationColumn0,
            obligationColumn1
        ))
    }
}

@Composable
fun CompactTable(
    rows: List<List<@Composable () -> Unit>>,
    colWidths: List<Dp>
) {
    // An empty table draws nothing, not even the border.
    if (rows.isEmpty()) return
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    Column(
        modifier = Modifier.border(
            width = 1.dp,
            color = borderColor,
            shape = RoundedCornerShape(4.dp)
        )
    ) {
        rows.forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min).let { boxModifier ->
                    if (rowIndex == rows.lastIndex) {
                        boxModifier
                    } else {
                        boxModifier.withBackgroundOutline(borderColor)
                    }
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // colWidths needs an entry for every column index, or this throws; rows from
                // buildRows need three.
                row.forEachIndexed { colIndex, cellContent ->
                    Box(
                        modifier = Modifier.width(colWidths[colIndex]).fillMaxHeight().let { boxModifier ->
                            if (colIndex == row.lastIndex) {
                                boxModifier
                            } else {
                                boxModifier.withBackgroundFill(borderColor)
                            }
                        }.padding(horizontal = 8.dp, vertical = 4.dp),
                        contentAlignment = Alignment.CenterStart
                    ) { cellContent() }
                }
            }
        }
    }
}
