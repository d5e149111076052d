/*
 * Keeps a ViewModel's Rx subscriptions in one CompositeDisposable, which is cleared in onCleared.
 * Failures are reported through errorLiveData unless the caller gives its own handler.
 */
package dtm.app.mobil.common.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dtm.app.mobil.ConnectivityChecker
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseViewModel(private val networkCheck: ConnectivityChecker? = null) : ViewModel() {
    private val disposables = CompositeDisposable()
    val errorLiveData = MutableLiveData<String>()

    /** Subscribes to a request, first checking the network when a checker was given. */
    fun <T> execute(single: Single<T>, onSuccess: (T) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        // With no connection, the request is never subscribed. The message is set with setValue,
        // so this path must run on the main thread.
        if (networkCheck != null && !networkCheck.isConnected()) {
            errorLiveData.value = "Tidak ada koneksi internet"
            return
        }
        // Without onError, the failure's message is sent with postValue, which accepts calls from
        // any thread.
        disposables.add(single.subscribe(onSuccess, { onError?.invoke(it) ?: errorLiveData.postValue(it.message) }))
    }

    fun launch(job: () -> Disposable) {
        disposables.add(job())
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
