/*
 * Runs all scheduled work on the calling thread, so Rx chains in tests finish synchronously and in
 * order.
 */
package dtm.app.mobil.data.remote

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * [SchedulerProvider] test ready implementation
 * */
class TestSchedulerProvider : SchedulerProvider {

    /**
     * Trampoline queues nested tasks and runs them after the current one rather than recursively.
     */
    override fun io(): Scheduler = Schedulers.trampoline()

    override fun ui(): Scheduler = Schedulers.trampoline()

    override fun computation(): Scheduler = Schedulers.trampoline()
}
