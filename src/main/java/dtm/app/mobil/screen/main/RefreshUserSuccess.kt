/*
 * Accepts the refreshed user, which may be null, and takes no action on it.
 */
package dtm.app.mobil.screen.main

import dtm.app.mobil.data.model.UserModel

internal object RefreshUserSuccess : (UserModel?) -> Unit {
    override fun invoke(user: UserModel?) {

    }
}
