package unnamed

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.koin.core.module.Module
import org.koin.dsl.module
import uk.co.norviria.updater.AppUpdater

// Parts of the encryptor password, joined in the order 1, 0, 2
private val passwordParts = listOf(
    "PASSWORD_PART_0".toCharArray(),
    "PASSWORD_PART_1".toCharArray(),
    "PASSWORD_PART_2".toCharArray()
)

/**
 * Dependency injection module configuration for the application.
 *
 * Uses the Koin framework to provide singleton instances of the app's
 * services and a factory for AppUpdater.
 */
val appModule = module {
    createApiDefinitions()
}

/**
 * Creates the DI definitions for all app services
 */
private fun Module.createApiDefinitions() {
    // HMRC API config
    single {
        HmrcApi(
            "https://app.vendor.example:8123",
            "mtd",
            "ItsaBridge",
            52147
        )
    }

    // Encryption
    single {
        // Built once and held by the single HttpConfig, so every consumer shares this encryptor.
        val encryptor = StandardPBEStringEncryptor().apply {
            setPasswordCharArray((passwordParts[1].plus(passwordParts[0])).plus(passwordParts[2]))
        }
        HttpConfig(encryptor)
    }

    // State Management
    single { SettingsStore() }

    // Data Layer
    single { DataImporter(SchemaDefinitions, get(), get()) }

    single {
        // Each get() is resolved by type on first request, so every dependency type must be
        // declared in a loaded module.
        MtdController(get(), get(), get(), get())
    }

    single {
        InvitationService(get(), get(), get())
    }

    // Provides an AppUpdater instance with specified parameters.
    factory { (appName: String, baseVersion: String, updateUrl: String) ->
        AppUpdater(appName, baseVersion, updateUrl)
    }
}
