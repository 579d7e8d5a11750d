/*
 * Supplies five Compose content lambdas for RowScope slots, each drawing one hard-coded Text
 * label; as object properties, each is built once and reused everywhere.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ManageClientAccountDialogSingletons {
    val agentCancelsInviteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Agent Cancels Invite",
        )
    }

    /**
     * The shown text adds a "Test Mode" prefix that the property name lacks; the rejects label
     * below does the same.
     */
    val clientAcceptsInviteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Test Mode Client Accepts Invite",
        )
    }

    val clientRejectsInviteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Test Mode Client Rejects Invite",
        )
    }

    val agentDeauthorisesClientLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Agent Deauthorises Client",
        )
    }

    val agentInvitesClientLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Agent Invites Client",
        )
    }
}
