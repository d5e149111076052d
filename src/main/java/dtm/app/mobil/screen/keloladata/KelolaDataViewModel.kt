package dtm.app.mobil.screen.keloladata

import androidx.lifecycle.MutableLiveData
import dtm.app.mobil.SingleLiveEvent
import dtm.app.mobil.common.base.BaseViewModel
import dtm.app.mobil.common.base.Event
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.model.InfoDataModel
import dtm.app.mobil.data.remote.SchedulerProvider
import dtm.app.mobil.data.remote.with
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Holds the counts per lesing, a refreshing flag and Boolean events as LiveData for the screen to
 * observe.
 */
class KelolaDataViewModel (
    private val repository: Repository,
    private val scheduler: SchedulerProvider
) : BaseViewModel() {
    val infoData = MutableLiveData<List<InfoDataModel>>()
    val isRefreshing = MutableLiveData<Boolean>()
    val events = SingleLiveEvent<Event<Boolean>>()

    init {
        loadInfo()
    }

    /** Counts the rows of each lesing; isRefreshing is true while it runs. */
    fun loadInfo() {
        isRefreshing.value = true
        launch {
            Single.fromCallable { repository.getInfoData() }.with(scheduler).subscribe({
                infoData.value = it
                isRefreshing.value = false
            }, {
                isRefreshing.value = false
                events.value = Event.error(it.message)
            })
        }
    }

    /** Deletes the rows of the chosen lesings. */
    fun deleteSelection(selected: List<InfoDataModel>) {
        if (selected.isEmpty()) {
            events.value = Event.error("Pilih salah satu lesing untuk dihapus")
            return
        }
        events.value = Event.loading()
        launch {
            Completable.fromAction { repository.deleteByLesing(selected.map { it.lesing }) }.with(scheduler)
                .subscribe({ events.value = Event.success(true) }, { events.value = Event.error(it.message) })
        }
    }
}
