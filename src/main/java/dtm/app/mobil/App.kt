/*
 * Sets up process-wide state when the application starts. It initialises the AuthHelper and
 * SqliteHelper databases and writes the search endpoints and the auth header into the default
 * preferences. It then starts Koin with appModule and starts WorkManager by hand, tolerating a
 * WorkManager that is already running.
 */
package dtm.app.mobil

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import app.mobil.screen.register.RegisterViewModel
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.AuthHelper
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.remote.AppSchedulerProvider
import dtm.app.mobil.data.remote.SchedulerProvider
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.screen.keloladata.KelolaDataViewModel
import dtm.app.mobil.screen.main.MainViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must come before the putValue calls below, because getPreferences reaches the
        // preferences through App.instance.
        instance = this
        AuthHelper.init(this)
        SqliteHelper.init(this)
        // The online search reads its endpoints and header from the preferences: they follow the
        // backend in use and the signed-in user
        putValue(getPreferences(), "endpoint_pencarian_online", ApiConfig.baseUrl + "search")
        putValue(getPreferences(), "endpoint_loadmore_pencarian_online", ApiConfig.baseUrl + "search/scroll")
        // When no user is stored, the header is written as an empty string.
        putValue(getPreferences(), "authorization_header", UserSession(this).user?.loginkey ?: "")
        // Stopping first means startKoin never meets a Koin that this process has already started.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
        // Library manifests are not merged here, so WorkManager is started by the app
        try {
            WorkManager.initialize(this, Configuration.Builder().build())
        } catch (e: IllegalStateException) {
            // already initialized (tests use WorkManagerTestInitHelper)
        }
    }

    companion object {
        lateinit var instance: App

        /**
         * Repository and ConnectivityChecker get the Context from androidContext. Each single is
         * shared across the app, and each viewModel entry is built for its owner.
         */
        val appModule = module {
            single { Repository(get()) }
            single { ConnectivityChecker(get()) }
            single<SchedulerProvider> { AppSchedulerProvider() }
            viewModel { MainViewModel(get(), get(), get()) }
            viewModel { KelolaDataViewModel(get(), get()) }
            viewModel { RegisterViewModel(get(), get(), get()) }
        }
    }
}
