/*
 * Wrappers and their factory. ContextBoundWrapper pairs a created wrapper with a context, and
 * WrapperProvider is a single-method source of wrappers.
 */
package wrappers

import android.content.Context

open class Wrapper

open class WrapperFactory {
    open fun create(): Wrapper = Wrapper()
}

/**
 * A wrapper bound to the context it was created for.
 */
class ContextBoundWrapper(val context: Context, val wrapper: Wrapper) : Wrapper()

interface WrapperProvider {
    fun createWrapper(): Wrapper
}
