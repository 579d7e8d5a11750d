/*
 * Holds two composable lambdas with a RowScope receiver that draw the card's title and subtitle as
 * one Text each. Each lambda calls a private extension function that looks up its string with
 * stringResource, so the shown text comes from the string resources and follows the current
 * locale.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Contained composable lambdas for BusinessTitleCard.
 *
 * These provide the text content for the title card.
 */
internal object BusinessTitleCardLambdas {

    /**
     * Created once when the object is initialised, so every caller gets the same lambda instance.
     */
    val titleTextLambda: @Composable RowScope.() -> Unit = {
        renderTitleText()
    }

    val subtitleTextLambda: @Composable RowScope.() -> Unit = {
        renderSubtitleText()
    }

    @Composable
    private fun RowScope.renderTitleText() {
        // Res.string holds the generated resource keys.
        val keys = Res.string
        Text(stringResource(keys.manage_property_details))
    }

    @Composable
    private fun RowScope.renderSubtitleText() {
        val keys = Res.string
        Text(stringResource(keys.show_business_detail))
    }
}
