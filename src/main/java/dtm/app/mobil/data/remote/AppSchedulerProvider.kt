/*
 * Production scheduler set that routes RxJava work onto real background pools.
 */
package dtm.app.mobil.data.remote

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * [SchedulerProvider] production implementation
 * */
class AppSchedulerProvider : SchedulerProvider {

    /**
     * Blocking work such as network or disk goes to the io pool.
     */
    override fun io(): Scheduler = Schedulers.io()

    /**
     * Results are delivered on the Android main thread, where views may be updated.
     */
    override fun ui(): Scheduler = AndroidSchedulers.mainThread()

    override fun computation(): Scheduler = Schedulers.computation()

}
