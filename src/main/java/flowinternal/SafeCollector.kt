/*
 * Guards a collector. A value is passed on only while the collector has not been released and the
 * emitting coroutine's context, leaving out its Job, equals the one collection began in. After
 * releaseIntercepted, any further emit throws.
 */
package flowinternal

import flow.FlowCollector
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.CoroutineContext

/**
 * Passes each value on, as long as it is emitted in the collecting coroutine's context.
 */
class SafeCollector(
    private val collector: FlowCollector,
    private val collectContext: CoroutineContext
) : FlowCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collection ended" }
        val context = currentCoroutineContext()
        // The Job is left out because each nested scope has its own Job. A change of dispatcher,
        // as with withContext(Dispatchers.Default), still fails with IllegalStateException.
        check(context.minusKey(Job) == collectContext.minusKey(Job)) {
            "Flow invariant is violated: emission from another coroutine context $context, expected $collectContext"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
