/*
 * Lazily supplies a ConnectivityChecker: each invoke asks the Koin container reached through the
 * component callbacks for one, qualified by name when given and built with the optional
 * parameters.
 */
package dtm.app.mobil.screen.main

import android.content.ComponentCallbacks

import dtm.app.mobil.ConnectivityChecker
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.Scope

import org.koin.core.qualifier.named
import org.koin.core.parameter.DefinitionParameters

class ConnectivityCheckerInject(private val callbacks: ComponentCallbacks, private val name: String?,
                                private val scope: Scope, private val parameters: (() -> DefinitionParameters)?) : () -> ConnectivityChecker {
    /**
     * A null name means no qualifier, so the unqualified definition is resolved.
     */
    override fun invoke(): ConnectivityChecker = callbacks.getKoin().get(ConnectivityChecker::class, name?.let { named(it) }, parameters)
}
