package dtm.app.mobil.screen.main

import android.content.ComponentCallbacks

import dtm.app.mobil.ConnectivityChecker
import dtm.app.mobil.Function0Callback
import dtm.app.mobil.KoinContextHolder
import dtm.app.mobil.KoinScope

import org.koin.core.instance.byte_
import org.koin.core.instance.try_

/**
 * Each call resolves ConnectivityChecker again from the Koin context of callbacks. Nothing is
 * cached here, so name, scope and parameters apply on every call.
 */
class ConnectivityCheckerInject(private val callbacks: ComponentCallbacks, private val name: String,
                                private val scope: KoinScope, private val parameters: Function0Callback) : Function0Callback {
    override fun invoke(): Any = try_.do__6(KoinContextHolder.getKoin(callbacks).getKoinContext(), byte_(name, ConnectivityChecker::class, scope, parameters))
}
