/*
 * Supplies the dialog's button and label content as composable lambdas, each drawing a single
 * Text. Unlike the title card's lambdas, these texts are fixed English literals and are not looked
 * up in resources. All but one take a RowScope receiver, so they fit row-shaped content slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contained composable lambdas for CodingOutDialog.
 *
 * These provide button content and labels for the dialog.
 */
internal object CodingOutDialogLambdas {

    val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val refreshButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    /**
     * Shows the same "Cancel" text as cancelButtonLambda, but it is a separate lambda object.
     */
    val dialogCancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val poundSignLambda: @Composable () -> Unit = {
        Text("\u00a3")
    }

    val optOutLambda: @Composable RowScope.() -> Unit = {
        Text("Opt Out")
    }

    val optInLambda: @Composable RowScope.() -> Unit = {
        Text("Opt In")
    }

    val addEntryLambda: @Composable RowScope.() -> Unit = {
        Text("Add Entry")
    }

    val deleteAmountsLambda: @Composable RowScope.() -> Unit = {
        Text("Delete My Amounts")
    }

    val editLambda: @Composable RowScope.() -> Unit = {
        Text("Edit")
    }
}
