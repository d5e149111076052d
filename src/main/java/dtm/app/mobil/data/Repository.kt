/*
 * Serves data from three places: the backend through AndroidNetworking, the DataEntity table
 * through SqliteHelper, and the user through UserSession. Network calls wrap Single.fromCallable,
 * so nothing is sent until subscription, and the blocking request runs on the subscribing thread.
 * Table reads all go through units, which selects columns a and b ordered by a. A nopol ending in
 * '@' marks a personal row: saveUnit adds it, and getMyData and backupMasterData select on it.
 */
package dtm.app.mobil.data

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import androidx.work.WorkManager
import com.androidnetworking.AndroidNetworking
import com.google.gson.reflect.TypeToken
import dtm.app.mobil.ApiConfig
import dtm.app.mobil.UnitEntityMapper
import dtm.app.mobil.data.db.AuthHelper
import dtm.app.mobil.data.db.LastAuth
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.data.model.AppVersion
import dtm.app.mobil.data.model.InfoDataModel
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.remote.mappingResponse
import dtm.app.mobil.data.remote.response.BaseResponse
import dtm.app.mobil.data.remote.response.CheckVersionResponse
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.removeNewLines
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File

/** The app's data: the backend's calls, the rows of DataEntity and the signed-in user. */
class Repository(private val context: Context) {
    val session = UserSession(context)

    /**
     * builder is a lambda, so the request is built anew on each subscription with the base URL at
     * that moment. A failed response is rethrown as its error, and the Single fails.
     */
    private fun <T> request(builder: () -> com.androidnetworking.common.ANRequest<*>, type: TypeToken<T>): Single<T> =
        Single.fromCallable {
            val response = builder().executeForParsed(type)
            if (!response.isSuccess) throw response.error
            response.result
        }

    fun register(params: Map<String, String>): Single<UserModel> =
        request({ AndroidNetworking.post(ApiConfig.baseUrl + "register").addBodyParameter(params).build() },
            object : TypeToken<BaseResponse<UserModel>>() {})
            .compose(mappingResponse())
            .doOnSuccess { session.user = it }

    fun refreshUser(): Single<UserModel> =
        request({ AndroidNetworking.get(ApiConfig.baseUrl + "3").addQueryParameter("email", session.user?.email ?: "").build() },
            object : TypeToken<BaseResponse<UserModel>>() {})
            .compose(mappingResponse())
            .doOnSuccess { if (session.isLoggedIn()) session.user = it }

    fun checkVersion(): Single<AppVersion> =
        request({ AndroidNetworking.get(ApiConfig.baseUrl + "version").build() }, object : TypeToken<CheckVersionResponse>() {})
            .map { it.data ?: throw Throwable(it.keterangan) }

    fun saveLastAuth(auth: LastAuth): Completable = Completable.fromAction { AuthHelper.insertOrUpdateLastAuth(auth) }

    /** Cancels the queued work; the session is cleared by the caller where the account is left. */
    fun logout() {
        WorkManager.getInstance(context).cancelAllWork()
    }

    private fun units(selection: String, args: Array<String>?, limit: Int = -1): List<UnitEntity> {
        // In SQLite, LIMIT -1 means no limit. selection is pasted into the SQL, so callers pass
        // fixed clauses and send values through args.
        val cursor = SqliteHelper.getDataBase().rawQuery("SELECT a, b FROM DataEntity WHERE $selection ORDER BY a LIMIT $limit", args)
        return cursor.use { c -> generateSequence { if (c.moveToNext()) UnitEntityMapper.map(c) else null }.toList() }
    }

    /** Units whose nopol starts with the keyword, or holds it anywhere when charSearch is on; spaces are ignored. */
    fun searchUnits(keyword: String, charSearch: Boolean, limit: Int = 200): List<UnitEntity> {
        val key = keyword.replace(" ", "")
        // For example, "B 12" with charSearch off becomes "B12%". That pattern is matched against
        // the nopol with spaces removed, so "B 1234 XY" matches. With charSearch on, the pattern
        // is "%B12%".
        return units("REPLACE(a, ' ', '') LIKE ?", arrayOf(if (charSearch) "%$key%" else "$key%"), limit)
    }

    /**
     * An exact match on the stored nopol, so a personal row is found only when its trailing '@' is
     * included.
     */
    fun getUnit(nopol: String): UnitEntity? = units("a = ?", arrayOf(nopol)).firstOrNull()

    /** Personal rows: their nopol ends in '@'. */
    fun getMyData(): Single<List<UnitEntity>> = Single.fromCallable { units("a LIKE ?", arrayOf("%@")) }

    fun saveUnit(unit: UnitEntity) {
        // " b1234xy@ " and "b1234xy" both become "B1234XY@", so every saved row is personal and
        // gets the same key however it was typed.
        val nopol = unit.nopol.trim().uppercase().removeSuffix("@") + "@"
        val values = ContentValues()
        values.put("a", nopol)
        values.put("b", listOf(unit.mobil, unit.lesing, unit.overdue, unit.saldo, unit.cabang, unit.nama, unit.noka, unit.nosin)
            .joinToString(",") { removeNewLines(it).replace(",", " ").trim() })
        values.put("c", "")
        SqliteHelper.getDataBase().insertWithOnConflict("DataEntity", null, values, io.requery.android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteData(unit: UnitEntity): Completable = Completable.fromAction {
        // delete returns the number of removed rows. Zero means no row had this nopol, and the
        // Completable fails with this message.
        if (SqliteHelper.getDataBase().delete("DataEntity", "a = ?", arrayOf(unit.nopol)) == 0)
            throw IllegalStateException("Data ${unit.nopol} tidak ditemukan")
    }

    /** The rows of DataEntity counted per lesing. */
    fun getInfoData(): List<InfoDataModel> =
        units("1", null).groupingBy { it.lesing }.eachCount().entries.sortedBy { it.key }
            .mapIndexed { i, e -> InfoDataModel(i.toLong(), e.key, e.value) }

    fun deleteByLesing(lesings: List<String>) {
        val db = SqliteHelper.getDataBase()
        // The keys come from a full read. The deletes then run in one transaction, so they are
        // committed together or not at all.
        val nopols = units("1", null).filter { it.lesing in lesings }.map { it.nopol }
        db.beginTransaction()
        try {
            // Batches of 500 keep the number of ? placeholders in each statement within SQLite's
            // bound-parameter limit.
            nopols.chunked(500).forEach { keys ->
                db.delete("DataEntity", "a in (${keys.joinToString(",") { "?" }})", keys.toTypedArray())
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Writes the personal rows to DtmBackup/Data_Pribadi_Master.csv, which the sync restores after a wipe. */
    @Suppress("DEPRECATION")
    fun backupMasterData(): File {
        val rows = units("a LIKE ?", arrayOf("%@"))
        // The folder sits under the shared external storage root. mkdirs does nothing when the
        // folder already exists.
        val folder = File(Environment.getExternalStorageDirectory(), "DtmBackup").absoluteFile
        folder.mkdirs()
        val file = File(folder, "Data_Pribadi_Master.csv")
        // A fixed heading line comes first, then one line per personal row with the nopol first.
        // Line breaks inside fields become spaces.
        file.writeText("Data pribadi master\n" + rows.joinToString("\n") { u ->
            listOf(u.nopol, u.mobil, u.lesing, u.overdue, u.saldo, u.cabang, u.nama, u.noka, u.nosin).joinToString(",") { removeNewLines(it) }
        })
        return file
    }
}
