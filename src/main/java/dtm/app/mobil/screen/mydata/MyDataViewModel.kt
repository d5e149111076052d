/*
 * Wraps Repository for MyDataFragment. loadData ignores errors, so a failed load leaves the list
 * as it was. deleteData turns the completed delete into a Single of true so that execute can
 * report either success or the error.
 */
package dtm.app.mobil.screen.mydata

import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.common.base.BaseViewModel
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.data.remote.AppSchedulerProvider
import dtm.app.mobil.data.remote.with

/** The personal rows (nopol ending in '@'): list, delete and the master backup. */
class MyDataViewModel(private val repository: Repository, networkCheck: ConnectivityChecker) : BaseViewModel(networkCheck) {
    private val scheduler = AppSchedulerProvider()

    fun loadData(consumer: (List<UnitEntity>) -> Unit) =
        launch { repository.getMyData().with(scheduler).subscribe({ consumer(it) }, {}) }

    fun deleteData(unit: UnitEntity, onSuccess: () -> Unit, onError: (Throwable) -> Unit) =
        execute(repository.deleteData(unit).toSingleDefault(true).with(scheduler), { onSuccess() }, onError)

    fun backupMasterData() = repository.backupMasterData()
}
