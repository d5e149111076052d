/*
 * Carries a mutable state code together with a message and a success flag, and subclasses such as
 * ProgressUiState add their own fields.
 */
package dtm.app.mobil.data.model

open class UiState(var state: Int, var message: String, var success: Boolean) {

    /**
     * Any state other than 0 or 1 prints as Load done, including STATE_LOAD_DONE and any unknown
     * value.
     */
    override fun toString(): String {
        return "{State: ${
            when (state) {
                STATE_IDLE -> "Idle"
                STATE_LOADING -> "Loading"
                else -> "Load done"
            }
        }, Success: $success, Mesaage: $message}"
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_LOADING = 1
        const val STATE_LOAD_DONE = 2
    }

}
