/*
 * Click action that delegates straight to the fragment's version check.
 */
package dtm.app.mobil.screen.main

import android.view.View

class CheckVersionClickAction(private val thisClick: View, private val fragment: MainOnlineFragment) {

    fun onClick() = fragment.checkVersion()
}
