/*
 * Adds a lifecycle coroutine scope to its lifecycle as an observer, or cancels the held coroutine
 * scope if that lifecycle is already destroyed. The file-level suppressions let it reach the
 * library's internal scope type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE")

package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Coroutine that registers a lifecycle scope to its lifecycle
 */
class LifecycleRegisterLambda(val scopeImpl: LifecycleCoroutineScopeImpl) {

    /**
     * Cancelable coroutine scope
     */
    lateinit var coroutineScope: CoroutineScope

    fun register() {
        // Among lifecycle states only DESTROYED ranks below INITIALIZED. Cancelling needs
        // coroutineScope set beforehand, or its first read throws.
        if (scopeImpl.lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            scopeImpl.lifecycle.addObserver(scopeImpl)
        } else {
            coroutineScope.coroutineContext.cancel()
        }
    }
}
