/*
 * Holds two composable lambdas with a RowScope receiver, each drawing one Text from a string
 * resource, so callers can pass them as row content.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

object AboutDialogLambdas
{
	// Kept as vals, so each use gets the same lambda instance instead of a new one.
	val firstLineLambda:  @Composable RowScope.() -> Unit = { firstLine() }
	val secondLineLambda: @Composable RowScope.() -> Unit = { secondLine() }

	@Composable
	private fun RowScope.firstLine ()
	{
		Text (stringResource (Res.string.open_app_data_folder))
	}

	@Composable
	private fun RowScope.secondLine ()
	{
		Text (stringResource (Res.string.about_open_password_file))
	}
}
