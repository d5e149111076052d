/*
 * Fills nine fields with an existing unit, or with an empty one when adding or when the nopol is
 * not found. On save, it writes them as a personal row through Repository and queues
 * BackUpMyDataWorker once. The list in fields follows the same order used to set and read the
 * values, so index 4 is the saldo field.
 */
package dtm.app.mobil.screen.editdata

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dtm.app.mobil.R
import dtm.app.mobil.common.base.BaseActivity
import dtm.app.mobil.common.view.EditTextRupiah
import dtm.app.mobil.data.Repository
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.worker.BackUpMyDataWorker
import org.koin.android.ext.android.inject

/** Shows a unit (extra UNIT_NOPOL) or a new one (ADD_DATA) and saves it as a personal row. */
class EditDataActivity : BaseActivity() {
    override val layoutId = R.layout.activity_edit_data
    private val repository: Repository by inject()
    private val fields by lazy {
        listOf(R.id.etNopol, R.id.etMobil, R.id.etLesing, R.id.etOverdue, R.id.etSaldo,
            R.id.etCabang, R.id.etNama, R.id.etNoka, R.id.etNosin).map { findViewById<EditText>(it)!! }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        val addData = intent.getBooleanExtra("ADD_DATA", false)
        val nopol = intent.getStringExtra("UNIT_NOPOL") ?: ""
        supportActionBar?.title = if (addData) "Tambah Data" else "Ubah Data"
        // Adding skips the lookup and starts from a UnitEntity holding only the given nopol.
        val unit = (if (addData) null else repository.getUnit(nopol)) ?: UnitEntity(nopol)
        listOf(unit.nopol, unit.mobil, unit.lesing, unit.overdue, unit.saldo, unit.cabang, unit.nama, unit.noka, unit.nosin)
            .forEachIndexed { i, value -> fields[i].setText(value) }
        findViewById<android.view.View>(R.id.btnSave)!!.setOnClickListener { save() }
    }

    private fun save() {
        // Every value is trimmed. Index 0 is the nopol, which saveUnit also upper-cases and ends
        // with '@'.
        val v = fields.map { it.text.toString().trim() }
        if (v[0].isEmpty()) {
            Toast.makeText(this, "Nopol harus diisi", Toast.LENGTH_SHORT).show()
            return
        }
        // Saldo is taken from the field's number rather than its text, so that view must be an
        // EditTextRupiah or the cast throws.
        repository.saveUnit(UnitEntity(v[0], v[1], v[2], v[3], (fields[4] as EditTextRupiah).number, v[5], v[6], v[7], v[8]))
        // Queued after saveUnit has written the row synchronously, so the new row is already in
        // the table when the backup work starts.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(BackUpMyDataWorker::class.java))
        Toast.makeText(this, "Data tersimpan", Toast.LENGTH_SHORT).show()
        finish()
    }
}
