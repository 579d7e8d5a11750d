package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** Singletons for VatTabPanel composables */
internal object VatTabPanelSingletons {
  /** Displays the note about canned HMRC VAT responses in test mode. */
  val Note: @Composable (LazyItemScope.() -> Unit) = {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // The span style covers the whole string, so the entire note is drawn in swatch12 instead of
      // the default text colour. The two literals join into one sentence, so the trailing space
      // after "not" keeps the words apart.
      Text(
        AnnotatedString(
          "Note. In test mode, HMRC VAT responses are canned messages and do not " +
              "reflect your other test mode submitted data.",
          spanStyle = SpanStyle(
            color = AppColors.swatch12
          )
        )
      )
    }
  }

  /** Displays the close action label. */
  val Close: @Composable (RowScope.() -> Unit) = {
    Text("Close")
  }

  /** Displays the penalty financial details text. */
  val PenaltyFinancialDetails: @Composable (() -> Unit) = {
    Text("Penalty Financial Details")
  }

  /** Displays the details action label. */
  val Details: @Composable (RowScope.() -> Unit) = {
    Text("Details")
  }
}
