/*
 * Checks that each generated string key returns its own English text and that two app icons load
 * from the classpath. The calls run inside runBlocking because the resource getters of the Compose
 * resources library suspend.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StringResourcesTest {
    @Test
    fun everyStringKeyReadsItsOwnLine() = runBlocking {
        // Keys are paired with their expected texts, so a key wired to another key's line shows up
        // as a mismatch.
        val expected = listOf(
            Res.string.about to "About", Res.string.app_name to "MTD App", Res.string.app_version to "Installed version",
            Res.string.cancel to "Cancel", Res.string.change_accounting_periods to "Change accounting periods",
            Res.string.close to "Close", Res.string.error to "Error", Res.string.information to "Information",
            Res.string.logout to "Logout", Res.string.logout_app to "Logout and exit",
            Res.string.manage_accounts to "Manage accounts", Res.string.manage_property_details to "Manage properties",
            Res.string.ok to "OK", Res.string.open_app_data_folder to "Open app data folder",
            Res.string.save to "Save", Res.string.select_data_source to "Select a data source",
            Res.string.show_business_detail to "Business detail", Res.string.show_itsa_status to "Show ITSA status",
            Res.string.warning to "Warning", Res.string.zip_app_data_folder to "Zip the app data folder",
            Res.string.about_open_password_file to "Open password file", Res.string.row_label to "Label",
            Res.string.start_new_report to "Start new report",
        )
        // The key is passed as the assertion message, so a failure names the key that read the
        // wrong text.
        for ((res, text) in expected) assertEquals(text, getString(res), res.key)
    }

    @OptIn(ExperimentalResourceApi::class)
    @Test
    fun drawablesAreOnTheClasspath() = runBlocking {
        val env = getSystemResourceEnvironment()
        for (res in listOf(Res.drawable.app_100pc_mtd_filled, Res.drawable.app_100pc_mtd_filled_32)) {
            // More than eight bytes rules out an empty or truncated file; the image format itself
            // is not checked.
            assertTrue(getDrawableResourceBytes(env, res).size > 8, res.toString())
        }
    }
}
