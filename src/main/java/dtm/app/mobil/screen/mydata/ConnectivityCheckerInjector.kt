package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.Function0Callback
import dtm.app.mobil.KoinContextHolder
import dtm.app.mobil.KoinScope
import kotlin.jvm.internal.Lambda
import org.koin.core.instance.byte_
import org.koin.core.instance.try_

/** Lambda Function0 yang mengambil ConnectivityChecker dari Koin untuk MyDataFragment. */
internal class ConnectivityCheckerInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: KoinScope,
    private val parameters: Function0Callback?
) : Lambda<Any>(0), Function0Callback {
    /**
     * Same lookup as RepositoryInjector, keyed on ConnectivityChecker. The result is returned as
     * Any, so callers cast it.
     */
    override fun invoke(): Any {
        return try_.do__6(KoinContextHolder.get(callbacks).getKoin(), byte_(name, ConnectivityChecker::class, scope, parameters))
    }
}
