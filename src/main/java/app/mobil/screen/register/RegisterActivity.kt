/*
 * Collects the sign-up form and passes it, with the device's ANDROID_ID, to RegisterViewModel. It
 * reacts to two LiveData: a user moves on to MainActivity and closes this screen, and an error
 * message is shown as a toast.
 */
package app.mobil.screen.register

import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Toast
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseActivity
import dtm.app.mobil.screen.main.MainActivity
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/** The way in for a new user: registers the account on this device, then opens the main screen. */
class RegisterActivity : BaseActivity() {
    override val layoutId = R.layout.activity_register
    private val viewModel by viewModel<RegisterViewModel>()

    override fun onViewCreated(savedInstanceState: Bundle?) {
        supportActionBar?.title = "Daftar"
        findViewById<View>(R.id.btnRegister)!!.setOnClickListener {
            // The order of these ids fixes the indexes read below: name, email, password, phone,
            // city.
            val v = listOf(R.id.etName, R.id.etEmail, R.id.etPassword, R.id.etPhone, R.id.etCity)
                .map { findViewById<EditText>(it)!!.text.toString() }
            // Every field except the password is trimmed. A null ANDROID_ID is sent as an empty
            // string.
            viewModel.register(v[0].trim(), v[1].trim(), v[2], v[3].trim(), v[4].trim(),
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        }
    }

    override fun observeViewModel() {
        observe(viewModel.userLiveData) {
            startActivity<MainActivity>()
            // finish removes this screen from the stack once the main screen is started.
            finish()
        }
        observe(viewModel.errorLiveData) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }
}
