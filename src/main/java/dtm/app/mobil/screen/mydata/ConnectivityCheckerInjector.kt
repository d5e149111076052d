package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.Function0Callback
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.Scope as KoinScope
import kotlin.jvm.internal.Lambda
import org.koin.core.qualifier.named
import org.koin.core.parameter.DefinitionParameters

/** Lambda Function0 yang mengambil ConnectivityChecker dari Koin untuk MyDataFragment. */
internal class ConnectivityCheckerInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: KoinScope,
    private val parameters: Function0Callback<DefinitionParameters>?
) : Lambda<Any>(0), Function0Callback<Any> {
    /**
     * Same lookup as RepositoryInjector, keyed on ConnectivityChecker. The result is returned as
     * Any, so callers cast it.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().get(ConnectivityChecker::class, name?.let { named(it) }, parameters)
    }
}
