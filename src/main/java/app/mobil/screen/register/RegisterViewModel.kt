/*
 * Registers a user by sending the form fields and the device name to the repository, then
 * publishes the returned user through userLiveData and stores the email and password as the last
 * auth inside the callback given to execute.
 */
package app.mobil.screen.register

import androidx.lifecycle.MutableLiveData
import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.common.base.BaseViewModel
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.LastAuth
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.SchedulerProvider
import dtm.app.mobil.data.remote.with
import dtm.app.mobil.getDeviceName

class RegisterViewModel(private val repository: Repository, networkCheck: ConnectivityChecker, private val scheduler: SchedulerProvider) : BaseViewModel(networkCheck) {
    val userLiveData = MutableLiveData<UserModel>()

    fun register(name: String, email: String, password: String, phone: String, city: String, deviceId: String) {
        // The keys are the request field names; the device name comes from getDeviceName rather
        // than from the caller.
        val map = mapOf("nama" to name,
                "email" to email,
                "password" to password,
                "hp" to phone,
                "kota" to city,
                "device_id" to deviceId,
                "device" to getDeviceName())
        // The password is masked so it never reaches the log
        println("Params : ${map + ("password" to "***")}")

        execute(repository.register(map).with(scheduler), { m ->
            userLiveData.value = m
            // The plain password the caller passed is saved here, not the masked copy that was
            // logged.
            saveLastAuth(email, password)
        })
    }

    // Remembers the credentials of the newly registered user
    private fun saveLastAuth(email: String, password: String) {
        launch({
            // The save's result is not observed.
            repository.saveLastAuth(LastAuth(email, password)).with(scheduler).subscribe()
        })
    }

}
