/*
 * Tests getSavedPos's rule for restoring a saved window position, and how SettingsStore saves,
 * encrypts and reloads per-user settings. Each settings test points user.home at a new temporary
 * folder and sets the app name before building any store, so files land in an empty place. A
 * second store loaded with the same user and key acts as a restart. awaitPendingWrites is called
 * before files are read or a second store is built, so every save has reached disk first.
 */
package unnamed

import java.awt.GraphicsEnvironment
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AppSettings
import uk.co.norviria.pcmtd.data.WindowParams
import uk.co.norviria.pcmtd.getSavedPos

/** The saved-window rule at start-up (needs a display: .ci/run uses Xvfb) and the settings files' round trip. */
class StartupSettingsTest {
    @Test
    fun savedWindowIsRestoredOnlyWhenOnScreenWithASize() {
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        val onScreen = WindowParams(screen.x + 10, screen.y + 10, 400, 300)
        assertEquals(onScreen, getSavedPos(AppSettings(windowParams = onScreen)))
        // Four screen widths to the right places the window's corner well past the default screen.
        assertNull(getSavedPos(AppSettings(windowParams = onScreen.copy(xPos = screen.x + screen.width * 4))), "off screen")
        // A zero width counts as having no saved size, even when the position is on screen.
        assertNull(getSavedPos(AppSettings(windowParams = onScreen.copy(width = 0))), "zero size")
        assertNull(getSavedPos(AppSettings()), "nothing saved")
    }

    @Test
    fun settingsSurviveARestartEncryptedWithTheUsersKey() {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        ApplicationSettings.configureAppName("TestApp")
        val key = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY"   // 32 bytes, URL-safe Base64
        val first = SettingsStore()
        first.loadUser("user1", key)
        first.saveAccount(AccountSettings(name = "Jo Bloggs", nino = "AA123456A", encRefreshToken = "secret"))
        first.selectAccount("Jo Bloggs")
        first.saveAppSettings(first.appSettings.value.copy(windowParams = WindowParams(1, 2, 800, 600)))
        first.awaitPendingWrites()
        // The account's folder replaces the space in its name with an underscore, and with a key
        // the settings go to a .dat file.
        assertTrue(first.settingsFolder.resolve("Jo_Bloggs/AccountSettings.dat").exists(), "account kept encrypted")

        val second = SettingsStore()
        second.loadUser("user1", key)
        val account = second.accounts.value.single()
        assertEquals("AA123456A", account.nino)
        // With a key, the refresh token survives the round trip.
        assertEquals("secret", account.encRefreshToken)
        assertEquals("Jo Bloggs", second.appSettings.value.activeAccountName)
        assertEquals(WindowParams(1, 2, 800, 600), second.appSettings.value.windowParams)
        // A device id is present after reloading even though the test never set one.
        assertNotNull(second.appSettings.value.deviceUUID.takeIf { it.isNotBlank() })
        // Another key cannot read the account file.
        val stranger = SettingsStore()
        stranger.loadUser("user1", "ZmVkY2JhOTg3NjU0MzIxMGZlZGNiYTk4NzY1NDMyMTA")
        // With a different key, the stored token is not read back; the check passes whether the
        // account is missing or loaded without it.
        assertTrue(stranger.accounts.value.none { it.encRefreshToken == "secret" })
    }

    @Test
    fun testModeKeepsItsOwnAccountsAndADeletedAccountIsGone() {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        ApplicationSettings.configureAppName("TestApp")
        val key = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY"
        val store = SettingsStore()
        store.loadUser("user2", key)
        store.saveAccount(AccountSettings(name = "Live", nino = "AA123456A"))
        store.setTestMode(true, "user2")
        // Switching to test mode shows a separate, empty account list.
        assertTrue(store.accounts.value.isEmpty(), "test mode has its own accounts")
        store.saveAccount(AccountSettings(name = "Sandbox", vrn = "123456727"))
        store.setTestMode(false, "user2")
        // Back in normal mode, only the account saved before the switch is listed; the one saved
        // in test mode stays out of this list.
        assertEquals(listOf("Live"), store.accounts.value.map { it.name })
        store.deleteAccount("Live")
        store.awaitPendingWrites()
        val again = SettingsStore()
        again.loadUser("user2", key)
        // A fresh store finds no account, so the deletion reached disk.
        assertTrue(again.accounts.value.isEmpty())
    }

    @Test
    fun reselectingKeepsClientsNoKeyKeepsNoTokenAndTestModeFollowsTheSetting() {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        ApplicationSettings.configureAppName("TestApp")
        val store = SettingsStore()
        // An empty key stores the account as a plain .json file, which the search below relies on.
        store.loadUser("user3", "")
        // testModeActive is read from the companion object, so it reports the mode set through any
        // store.
        assertEquals(false, SettingsStore.testModeActive)
        store.setTestMode(true, "user3")
        assertEquals(true, SettingsStore.testModeActive)
        // Without a key the refresh token is not written to the plain file.
        store.saveAccount(AccountSettings(name = "Jo", nino = "AA123456A", encRefreshToken = "secret"))
        store.awaitPendingWrites()
        // Exactly one AccountSettings.json file exists anywhere under the settings folder.
        val saved = Files.walk(store.settingsFolder).filter { it.fileName.toString() == "AccountSettings.json" }.toList().single()
        assertFalse("secret" in saved.toFile().readText())
        // Choosing the active account again keeps its (empty) client list.
        store.selectAccount("Jo")
        store.selectAccount("Jo")
        assertEquals(emptyList(), store.clients.value)
    }
}
