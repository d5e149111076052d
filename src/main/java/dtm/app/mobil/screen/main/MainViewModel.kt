/*
 * Exposes appVersion and units as LiveData. The account calls run through BaseViewModel's execute.
 * The offline search remembers the latest keyword and character-search flag, and each search
 * disposes the running job before it starts a new one, so only the newest query writes units.
 */
package dtm.app.mobil.screen.main

import androidx.lifecycle.MutableLiveData
import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.common.base.BaseViewModel
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.data.model.AppVersion
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.SchedulerProvider
import dtm.app.mobil.data.remote.with
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/** The main screen's account calls and the offline search over DataEntity. */
class MainViewModel(
    private val repository: Repository,
    private val scheduler: SchedulerProvider,
    networkCheck: ConnectivityChecker
) : BaseViewModel(networkCheck) {
    val appVersion = MutableLiveData<AppVersion>()
    val units = MutableLiveData<List<UnitEntity>>()
    private var keyword = ""
    private var charSearch = false
    private var searchJob: Disposable? = null

    /**
     * Errors are ignored, so a failed check leaves appVersion unchanged.
     */
    fun checkVersion() = execute(repository.checkVersion().with(scheduler), { appVersion.value = it }, {})

    fun refreshUser(onSuccess: (UserModel?) -> Unit, onError: (Throwable) -> Unit) =
        execute(repository.refreshUser().with(scheduler), onSuccess, onError)

    fun logout() = repository.logout()

    /**
     * Setting a keyword searches at once.
     */
    fun setKeyword(keyword: String) {
        this.keyword = keyword
        search()
    }

    /**
     * Only stores the flag; it takes effect with the next search.
     */
    fun setCharSearch(active: Boolean) {
        charSearch = active
    }

    fun clearSearch() {
        searchJob?.dispose()
    }

    fun search() {
        searchJob?.dispose()
        // Copied into locals, so the background call uses the values current at this call even if
        // they change while it runs.
        val key = keyword
        val anywhere = charSearch
        val job = Single.fromCallable { repository.searchUnits(key, anywhere) }.with(scheduler)
            .subscribe({ units.value = it }, { units.value = emptyList() })
        searchJob = job
        launch { job }
    }
}
