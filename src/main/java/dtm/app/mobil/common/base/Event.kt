/*
 * Wraps a result with its state: loading carries nothing, success carries data, and error carries
 * a message. Observers check status before reading the nullable fields.
 */
package dtm.app.mobil.common.base

enum class Status { Loading, Error, Success }

data class Event<out T>(val status: Status, val data: T? = null, val message: String? = null) {
    companion object {
        fun <T> loading(): Event<T> = Event(Status.Loading)
        fun <T> success(data: T): Event<T> = Event(Status.Success, data)
        fun <T> error(message: String?): Event<T> = Event(Status.Error, message = message)
    }
}
