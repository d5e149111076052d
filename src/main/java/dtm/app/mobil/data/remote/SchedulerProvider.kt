package dtm.app.mobil.data.remote

import io.reactivex.Scheduler

/**
 * provides the schedulers, either for production or for tests
 * */
interface SchedulerProvider {

    /**
     * Callers take schedulers from here, so tests can swap in TestSchedulerProvider.
     */
    fun io(): Scheduler

    fun ui(): Scheduler

    fun computation(): Scheduler

}
