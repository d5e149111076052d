package dtm.app.mobil

/**
 * The backend's address is a setting: the system property "dtm.backend.url", by default the
 * stand-in backend (stubs/backend) on this machine.
 */
object ApiConfig {
    val baseUrl: String
        get() = System.getProperty("dtm.backend.url", "http://127.0.0.1:8765/")

    /** Strips the marks of a deletion row (backtick, quotes) and the characters ids never keep. */
    val regex = Regex("[`\"*#.\\s]")
}
