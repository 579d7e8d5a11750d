package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LossesAndClaimsCard(
    lossesAndClaims: LossesAndClaims?,
    allQuartersComplete: Boolean,
    onCreateLossClaim: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 0.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Passes the Card's column scope so the helper lays out its content inside this card.
        ClaimsCardColumn(allQuartersComplete, lossesAndClaims, onCreateLossClaim, this)
    }
}

@Composable
fun BSASCard(
    bsaSummaries: List<BsaSummaries.BsaSummary>,
    allQuartersComplete: Boolean,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BsaSummaries.BsaSummary) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 0.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderBsasCard(bsaSummaries, allQuartersComplete, onSelectBSAS, onTriggerAdjustableSummary, this)
    }
}

@Composable
fun BSASTable(
    bsaSummaries: List<BsaSummaries.BsaSummary>,
    allQuartersComplete: Boolean,
    onSelectSEBSAS: (BsaSummaries.BsaSummary) -> Unit
) {
    val listState = rememberLazyListState()
    val bsaCount = bsaSummaries.size
    // Rows reserve between one and four 80dp slots: no summaries gives 80dp, three give 240dp, and
    // ten are capped at 320dp and scroll.
    val columnCount = bsaCount.coerceIn(1..4)
    val maxHeight = 80.dp * columnCount
    Box(modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
        // The table appears only when all quarters are complete and summaries exist. Incomplete
        // quarters take priority, so existing summaries stay hidden until then.
        when {
            (allQuartersComplete && bsaSummaries.isNotEmpty()) -> {
                LazyColumn(
                    // apply padding to prevent the scrollbar from coming over the data
                    modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    addBsasRows(bsaSummaries, onSelectSEBSAS, this)
                }
                // The scrollbar sits at the Box's end edge, inside the 16dp the list leaves free.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }

            else -> {
                Text(
                    text =
                        if (!allQuartersComplete)
                            "Business Source Adjustable Summary not available until all quarters are fulfilled"
                        else
                            "No Business Source Adjustable Summaries have been created yet",
                    fontSize = 18.sp
                )
                // Stretches the Box to its capped height, so the message state takes the same
                // space as a one-row table.
                Spacer(modifier = Modifier.fillMaxHeight())
            }
        }
    }
}
