// Stand-in for the app's backend (not available here): a small local HTTP server (127.0.0.1 only)
// serving user refresh (/3), registration (/register), the data file list (/101_4), download codes
// (/11_4), zipped CSV data files (/12_4), the app version (/version), reports of deleted rows
// (/deleted) and an elastic-like plate/chassis search (/search, /search/scroll) over the CSV files
// in its data directory. It never grants a licence: "aktif_sampai" is always in the past.
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class BackendServer(
    private val dataDir: File = File(System.getProperty("backend.data", "stubs/backend/data"))
) {
    val registered: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    val deleted: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    @Volatile var appVersion: Int = 68

    private val gson = GsonBuilder().serializeNulls().create()
    private val startedAt = System.currentTimeMillis()
    private val regTimes = ConcurrentHashMap<String, Long>()
    private val scrolls = ConcurrentHashMap<String, Triple<List<Map<String, String>>, Int, Int>>() // hits, from, size
    private var server: HttpServer? = null

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, fail(e.toString())) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val p = parse(ex.requestURI.rawQuery) + parse(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        when (ex.requestURI.path.trim('/')) {
            "3" -> send(ex, 200, ok(user(p["email"])))
            "register" -> {
                val email = p["email"].orEmpty().trim()
                if (email.isEmpty()) return send(ex, 200, fail("Email wajib diisi"))
                regTimes[email] = System.currentTimeMillis()
                registered += p
                send(ex, 200, ok(user(email), "Registrasi berhasil"))
            }
            "101_4" -> {
                val models = files().mapIndexed { i, f ->
                    mapOf("id" to "${i + 1}", "timestamp" to "${f.lastModified()}", "size" to "${f.length()}",
                        "keterangan" to "", "md5_file" to md5(f.readBytes()), "md5_zip" to md5(zip(f)))
                }
                send(ex, 200, ok(mapOf("utama" to models.firstOrNull(), "tambahan" to models.drop(1))))
            }
            "11_4" -> {
                val id = p["data_id"]?.trim()?.toIntOrNull()
                if (id == null || id !in 1..files().size) return send(ex, 200, fail("Data tidak ditemukan"))
                val x = digits(); val z = digits()
                send(ex, 200, ok(mapOf("x" to x, "y" to "$x${id * 2}$z", "z" to z)))
            }
            "12_4" -> {
                val f = p["id"]?.trim()?.toIntOrNull()?.let { files().getOrNull(it - 1) }
                    ?: return send(ex, 404, fail("Data tidak ditemukan"))
                send(ex, 200, zip(f), "application/zip")
            }
            "version" -> send(ex, 200, mapOf("success" to true, "keterangan" to "", "data" to mapOf("versi" to appVersion)))
            "deleted" -> { deleted += p; send(ex, 200, ok(null, "ok")) }
            "search" -> {
                val q = p["q"].orEmpty().replace(" ", "").uppercase()
                val hits = rows().filter {
                    if (p["field"] == "noka") it["noka"].orEmpty().uppercase().contains(q)
                    else it["nopol"].orEmpty().replace(" ", "").uppercase().startsWith(q)
                }
                val id = "scroll${Random.nextLong(1L shl 40)}"
                scrolls[id] = Triple(hits, 0, p["size"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10)
                send(ex, 200, page(id))
            }
            "search/scroll" -> send(ex, 200, page(p["scroll_id"].orEmpty()))
            else -> send(ex, 404, fail("Not found"))
        }
    }

    // Next page of a stored search (an unknown scroll id gives empty hits).
    private fun page(id: String): Map<String, Any?> {
        val (hits, from, size) = scrolls[id] ?: Triple(emptyList(), 0, 0)
        val part = hits.drop(from).take(size)
        scrolls.computeIfPresent(id) { _, t -> t.copy(second = from + part.size) }
        return mapOf("_scroll_id" to id,
            "_shards" to mapOf("total" to 1, "successful" to 1, "skipped" to 0, "failed" to 0),
            "hits" to mapOf("total" to hits.size, "hits" to part.map { mapOf("_source" to it) }))
    }

    private fun user(email: String?): Map<String, String> {
        val acc = synchronized(registered) {
            registered.lastOrNull { !email.isNullOrBlank() && it["email"].equals(email.trim(), true) }
                ?: registered.lastOrNull()
        }
        val mail = acc?.get("email") ?: "demo@dtm.local"
        val created = regTimes[mail] ?: startedAt
        return mapOf("id" to "${if (acc == null) 1 else registered.indexOf(acc) + 2}", "email" to mail,
            "nama" to (acc?.get("nama") ?: "Demo DTM"), "device" to (acc?.get("device") ?: "Android"),
            "device_id" to (acc?.get("device_id") ?: "demo-device"), "dibuat" to "$created", "lastlogin" to "$created",
            "upline_id" to "0", "type" to "1", "status" to "1",
            "aktif_sampai" to "${created - 86_400_000L}", // LICENCE RULE: always in the past
            "keterangan" to "", "level" to "0", "loginkey" to md5("$mail$created".toByteArray()),
            "hp" to (acc?.get("hp") ?: "081200000000"), "alamat" to (acc?.get("kota") ?: "Jakarta"))
    }

    private fun files(): List<File> {
        val all = dataDir.listFiles { f -> f.isFile && f.name.endsWith(".csv") }.orEmpty().sortedBy { it.name }
        return listOfNotNull(all.firstOrNull { it.name == "utama.csv" }) + all.filter { it.name != "utama.csv" }
    }

    // Current data set: rows of all files in order; a line starting with '`' removes that plate.
    private fun rows(): List<Map<String, String>> {
        val keys = listOf("nopol", "mobil", "lesing", "overdue", "saldo", "cabang", "nama", "noka", "nosin")
        val set = LinkedHashMap<String, Map<String, String>>()
        for (f in files()) for (line in f.readLines().drop(1)) {
            if (line.isBlank()) continue
            val cols = line.split(',')
            val key = cols[0].removePrefix("`").replace(" ", "").uppercase()
            if (line.startsWith("`")) set.remove(key)
            else set[key] = keys.mapIndexed { i, k -> k to cols.getOrElse(i) { "" }.trim() }.toMap()
        }
        return set.values.toList()
    }

    private fun zip(f: File): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry(f.name).apply { time = f.lastModified() })
            z.write(f.readBytes()); z.closeEntry()
        }
        return bos.toByteArray()
    }

    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
    private fun digits() = (1..Random.nextInt(2, 5)).joinToString("") { "${Random.nextInt(10)}" }
    private fun ok(data: Any?, msg: String = "") = mapOf("success" to true, "message" to msg, "code" to 200, "data" to data)
    private fun fail(msg: String) = mapOf("success" to false, "message" to msg, "code" to 400, "data" to null)

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").let { p -> p[0] to p[1] }
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, body: Any?, type: String = "application/json") {
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val port = BackendServer().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("Backend stand-in on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
