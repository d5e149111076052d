/*
 * Looks up the Repository definition in the Koin container that the given component callbacks can
 * reach, wrapped as a no-argument function.
 */
package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.Scope
import dtm.app.mobil.data.Repository
import org.koin.core.qualifier.named
import org.koin.core.parameter.DefinitionParameters

/** Fungsi yang mengambil Repository dari Koin untuk MyDataFragment. */
internal class RepositoryInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope,
    private val parameters: (() -> DefinitionParameters)?
) : () -> Repository {
    override fun invoke(): Repository {
        // When name is null no qualifier is passed, so the default Repository definition is used.
        // Any parameters are forwarded to that definition by Koin.
        return callbacks.getKoin().get(Repository::class, name?.let { named(it) }, parameters)
    }
}
