/*
 * Holds one mutable text string for the import screen's view model.
 */
package dtm.app.mobil.screen.importdata

import androidx.lifecycle.ViewModel

class ImportViewModel : ViewModel() {

    var text : String = ""
}
