package dtm.app.mobil.screen.mydata

import android.content.ComponentCallbacks
import dtm.app.mobil.Function0Callback
import dtm.app.mobil.KoinContextHolder
import dtm.app.mobil.KoinScope
import dtm.app.mobil.data.Repository
import kotlin.jvm.internal.Lambda
import org.koin.core.instance.byte_
import org.koin.core.instance.try_

/** Lambda Function0 yang mengambil Repository dari Koin untuk MyDataFragment. */
internal class RepositoryInjector(
    private val callbacks: ComponentCallbacks,
    private val name: String?,
    private val scope: KoinScope,
    private val parameters: Function0Callback?
) : Lambda<Any>(0), Function0Callback {
    /**
     * Resolves Repository from the Koin instance tied to callbacks on every call. Name, scope and
     * parameters pass to the lookup unchanged.
     */
    override fun invoke(): Any {
        return try_.do__6(KoinContextHolder.get(callbacks).getKoin(), byte_(name, Repository::class, scope, parameters))
    }
}
