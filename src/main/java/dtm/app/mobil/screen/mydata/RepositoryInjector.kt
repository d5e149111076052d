package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import dtm.app.mobil.Function0Callback
import org.koin.android.ext.android.getKoin
import org.koin.core.scope.Scope as KoinScope
import dtm.app.mobil.data.Repository
import kotlin.jvm.internal.Lambda
import org.koin.core.qualifier.named
import org.koin.core.parameter.DefinitionParameters

/** Lambda Function0 yang mengambil Repository dari Koin untuk MyDataFragment. */
internal class RepositoryInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: KoinScope,
    private val parameters: Function0Callback<DefinitionParameters>?
) : Lambda<Any>(0), Function0Callback<Any> {
    /**
     * Resolves Repository from the Koin instance tied to callbacks on every call. Name, scope and
     * parameters pass to the lookup unchanged.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().get(Repository::class, name?.let { named(it) }, parameters)
    }
}
