package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/** The app-wide coroutine scope that the controller runs its background work in. */
val coreModule = module {
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
}

/**
 * The data layer: its repository and schema objects are made by DataImporter (appModule), so no
 * further class is injected here.
 */
val dataModule = module { }
