/*
 * Resolves a ConnectivityChecker from the Koin container that the given component callbacks can
 * reach. It is wrapped as a no-argument function, so the lookup only happens when MyDataFragment
 * calls it.
 */
package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import dtm.app.mobil.ConnectivityChecker
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.Scope
import org.koin.core.qualifier.named
import org.koin.core.parameter.DefinitionParameters

/** Fungsi yang mengambil ConnectivityChecker dari Koin untuk MyDataFragment. */
internal class ConnectivityCheckerInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: Scope,
    private val parameters: (() -> DefinitionParameters)?
) : () -> ConnectivityChecker {
    /**
     * Same lookup as RepositoryInjector, keyed on ConnectivityChecker.
     */
    override fun invoke(): ConnectivityChecker {
        // A null name gives a null qualifier, so the unqualified definition is requested. The
        // optional parameters supplier is handed to Koin unchanged.
        return callbacks.getKoin().get(ConnectivityChecker::class, name?.let { named(it) }, parameters)
    }
}
