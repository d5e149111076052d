/*
 * Hosts the bottom-navigation screens in R.id.container and, on each creation, runs a chain of
 * gates before the app can be used. runChecks stops at the first gate that fails (emulator build,
 * no signed-in user, expired account, automatic time turned off), shows a dialog and returns. Only
 * past all of them does it start the version check, the user refresh, the storage permission
 * request and the sync worker. A local broadcast receiver, registered in onViewCreated and removed
 * in onDestroy, shows either the saved news item or the saved sync message.
 */
package dtm.app.mobil.screen.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.mobil.common.permissionx.PermissionChecker
import app.mobil.screen.register.RegisterActivity
import com.androidnetworking.error.ANError
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.scottyab.rootbeer.RootBeer
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseActivity
import dtm.app.mobil.common.view.LoadingDialog
import dtm.app.mobil.countDaysLeft
import dtm.app.mobil.data.db.AuthHelper
import dtm.app.mobil.data.model.BeritaApiResponse
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.screen.fdb.FdbFragment
import dtm.app.mobil.screen.keloladata.KelolaDataActivity
import dtm.app.mobil.screen.mydata.MyDataFragment
import dtm.app.mobil.worker.DataSyncWorkerSqlite
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.text.DateFormat

/** The app's start: hosts the search screens and runs the account and device checks. */
class MainActivity : BaseActivity() {
    override val layoutId = R.layout.activity_main
    val viewModel by viewModel<MainViewModel>()
    lateinit var loadingDialog: LoadingDialog

    /**
     * The filter registered in onViewCreated carries two actions, so any action other than
     * "berita" is the second one and shows the stored sync message.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "berita") showBerita() else showSyncMessage()
        }
    }

    /**
     * Builds a new UserSession wrapper on every call; the activity holds none.
     */
    fun getSession() = UserSession(this)

    fun getPresenter() = this

    fun clearSession() = getSession().clear()

    /**
     * The options menu clears the session before calling this, and the activity closes without
     * starting another screen.
     */
    fun logout() {
        viewModel.logout()
        finish()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // Built once here because loadingDialog is lateinit and runChecks hands it to
        // SyncStateObserver, so runChecks must not run before this line.
        loadingDialog = LoadingDialog(this, 2).create().setCancelable(false).setMessage("Memasang data...")
        // Each selection builds a fresh fragment and replaces the container; returning true marks
        // the item as selected, and any unknown id falls back to MainFragment.
        findViewById<BottomNavigationView>(R.id.bottomNav)!!.setOnNavigationItemSelectedListener {
            showFragment(when (it.itemId) {
                R.id.nav_online -> MainOnlineFragment()
                R.id.nav_mydata -> MyDataFragment()
                else -> MainFragment()
            })
            true
        }
        // Only on first creation: after a configuration change the fragment manager restores the
        // shown fragment, and adding MainFragment here would replace it.
        if (savedInstanceState == null) showFragment(MainFragment())
        // The filter listens for two actions, which match the two branches of the receiver above.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("berita").apply { addAction("djwkjbcwkjbkcjkwjkc") })
        // An intent carrying the "berita" extra shows the stored news at once, without waiting for
        // a broadcast.
        if (intent.getBooleanExtra("berita", false)) showBerita()
        // runChecks also runs again from onActivityResult when request code 0 returns.
        runChecks()
    }

    private fun showFragment(fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()

    private fun runChecks() {
        // These tests match common emulator build values; for example, a Build.MODEL of "Android
        // SDK built for x86" hits the third one, shows EmulatorDialog, and skips every later
        // check.
        if (Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")) {
            alert(init = EmulatorDialog(this))
            return
        }
        // The root check runs on a background thread through Anko doAsync; the checks below go on
        // without waiting for its result.
        doAsync(task = MainActivityCheckRoot(this, RootBeer(this)))
        val user = getSession().user
        if (user == null) {
            // A new user registers first; signed out with a remembered sign-in, the account still waits for activation
            val lastAuth = AuthHelper.getLastAuth()
            if (lastAuth.email == null) {
                startActivity<RegisterActivity>()
                finish()
                return
            }
            alert(init = ActivationDialog(this,
                "Akun ${lastAuth.email} belum aktif. Hubungi admin untuk mengaktifkan.", lastAuth.email ?: "", lastAuth.password ?: ""))
            return
        }
        // aktifSampai is a string; a missing or non-numeric value becomes 0L before the days are
        // counted.
        val remainingDay = (user.aktifSampai.toLongOrNull() ?: 0L).countDaysLeft()
        // Zero or fewer days left stops here, so the time-setting check and everything after it
        // are skipped.
        if (remainingDay <= 0) {
            alert(init = MainActivityCekRemainingDay5(this))
            return
        }
        // AUTO_TIME defaults to 1 when it cannot be read, so only an explicit 0 (automatic time
        // off) blocks the app.
        if (Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 1) == 0) {
            alert(init = MainActivityCekRemainingDay2(this))
            return
        }
        // From 1 to 7 days left the app only warns and then carries on; for example, 3 days left
        // shows the dialog with 3 and the checks continue.
        if (remainingDay <= 7) alert(init = MainActivityCekRemainingDay4(this, remainingDay))
        // The observer is attached before checkVersion is called, so the value that lands in
        // appVersion reaches MainActivityAppVersionObserver.
        viewModel.appVersion.observe(this, MainActivityAppVersionObserver(this))
        viewModel.checkVersion()
        // RefreshUserError handles every failure; the extra alert below appears only for an error
        // that is not an ANError and whose message is not "Loginkey ora valid".
        viewModel.refreshUser(RefreshUserSuccess) {
            RefreshUserError(this)(it)
            // The backend refused the account (not a network fault)
            if (it !is ANError && it.message != "Loginkey ora valid") alert(it.message ?: "", init = ShowAlertDialog(this, it.message ?: ""))
        }
        // A refused storage permission only shows a dialog; it does not stop the sync started
        // below.
        PermissionChecker.newRequest(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setExplainReasonCallback { showRationaleDialog(it, "Akses ke penyimpanan diperlukan", "OK", "Batal") }
            .setForwardToSettingsCallback { showForwardDialog(it, "Izinkan akses penyimpanan di pengaturan", "Pengaturan", "Batal") }
            .requestPermissions { allGranted, _, _ ->
                if (!allGranted) alert(init = MainActivityCheckWriteSdcardPermission(this@MainActivity))
            }
        // The commit state of the sync drives loadingDialog, and the observer is tied to this
        // activity's lifecycle.
        DataSyncWorkerSqlite.commitStateLiveData.observe(this, SyncStateObserver(loadingDialog))
        // Runs on every pass of runChecks, including the pass after returning from the settings
        // screen.
        DataSyncWorkerSqlite.start()
    }

    fun showRootWarning() {
        alert("Perangkat ini terdeteksi ROOT. Data anda mungkin tidak aman.", "Peringatan") {
            positiveButton("OK") { it.dismiss() }
        }.show()
    }

    private fun showBerita() {
        // With no saved JSON, or a response whose data is null, nothing is shown; malformed JSON
        // makes Gson throw here.
        val json = PreferenceManager.getDefaultSharedPreferences(this).getString("berita", null) ?: return
        val berita = Gson().fromJson(json, BeritaApiResponse::class.java).data ?: return
        alert(berita.body, berita.title, PopUpMessageDialog)
    }

    private fun showSyncMessage() {
        // The sync message is read from its own private preferences file, not from the default
        // preferences that hold the news; no saved value means no dialog.
        val message = getSharedPreferences("uvsbsyrrb", Context.MODE_PRIVATE).getString("djwkjbcwkjbkcjkwjkc", null) ?: return
        alert(message, init = MainActivityOkDialog()).show()
    }

    /**
     * Items get fixed ids 1 to 7, which onOptionsItemSelected switches on, and their order values
     * 0 to 6 keep them in this sequence.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Hubungi Admin")
        menu.add(0, 2, 1, "Profil")
        menu.add(0, 3, 2, "Kelola Data")
        menu.add(0, 4, 3, "Pengaturan")
        menu.add(0, 5, 4, "Restart Aplikasi")
        menu.add(0, 6, 5, "Logout")
        // The tester list is for the admins (level 3 and up)
        if ((getSession().user?.level?.toIntOrNull() ?: 0) >= 3) menu.add(0, 7, 6, "Tester")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> alert(init = MainActivityCallAdmin(this))
            // The user is used as it is, nullable, so with no session the name and email show as
            // "null"; aktifSampai is formatted as a millisecond timestamp, or 0 when it cannot be
            // read.
            2 -> getSession().user.let { alert("Nama: ${it?.nama}\nEmail: ${it?.email}\nAktif sampai: " +
                DateFormat.getDateTimeInstance().format(it?.aktifSampai?.toLongOrNull() ?: 0L), "Profil", ProfileDialog) }
            3 -> startActivity<KelolaDataActivity>()
            4 -> MainBottomSheet().show(supportFragmentManager, "settings")
            5 -> alert(init = RestartAppDialog(this))
            // The session is cleared first, so logout finishes the activity with no saved user
            // left.
            6 -> {
                clearSession()
                logout()
            }
            // The tester screen goes into the same container as the bottom-navigation screens and
            // replaces whichever one is showing.
            7 -> showFragment(FdbFragment())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returning with code 0 repeats every check from the start, so a user who turned automatic
        // time on can now pass that gate.
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the date settings (MainActivityCekRemainingDay2)
        if (requestCode == 0) runChecks()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no broadcast reaches an activity that is being
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }
}
