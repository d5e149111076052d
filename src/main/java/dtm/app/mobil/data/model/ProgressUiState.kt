/*
 * Extends UiState with current and total counters for reporting progress.
 */
package dtm.app.mobil.data.model

class ProgressUiState(state: Int, message: String, success: Boolean) :
    UiState(state, message, success) {

    internal var currentProgress: Long = 0
    internal var totalProgress: Long = 0

}
