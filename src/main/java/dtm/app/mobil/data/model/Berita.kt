package dtm.app.mobil.data.model

/** A news item pushed to the app; stored as the data of a BeritaApiResponse. */
class Berita {
    var id: Int = -1
    var timestamp: Long = 0
    var title: String = ""
    var body: String = ""
}

class BeritaApiResponse {
    var success: Boolean = true
    var data: Berita? = null
}
