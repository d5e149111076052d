package dtm.app.mobil.screen.keloladata

import androidx.lifecycle.MutableLiveData
import dtm.app.mobil.SingleLiveEvent
import dtm.app.mobil.common.base.BaseViewModel
import dtm.app.mobil.common.base.Event
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.model.InfoDataModel
import dtm.app.mobil.data.remote.SchedulerProvider

/**
 * Holds the selected items, a checked flag and Boolean events as LiveData for the screen to
 * observe.
 */
class KelolaDataViewModel (
    private val repository: Repository,
    private val scheduler: SchedulerProvider
) : BaseViewModel() {
    val selectedItems = MutableLiveData<List<InfoDataModel>>()
    val checkedState = MutableLiveData<Boolean>()
    val events = SingleLiveEvent<Event<Boolean>>()
    fun validateSelection(selected: List<InfoDataModel>) {
    }
}
