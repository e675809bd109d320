/*
 * Checks the flow and queue wiring behind AppAdapter and MultiHandler. A predicate-limited flow
 * stops at the first refused value, and an abort owned by another collector passes through. Block
 * flows emit only in their own context, and wrappers are bound to the application context.
 * getInstance stays a single instance and drains its queued ad on the main looper.
 */
package app.core

import android.app.Activity
import android.os.Looper
import flowcontrol.CollectionAbortedException
import handlers.ValueHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wrappers.ContextBoundWrapper
import wrappers.Wrapper
import wrappers.WrapperFactory
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class FlowsAndQueueTest {
    @Test
    fun collectStopsAtFirstRefusedValue() = runBlocking {
        val adapter = AppAdapter(ValueHandler { (it as Int) < 3 }, flowOf(1, 2, 3, 4))
        // Values below 3 pass. The value 3 is refused, so neither 3 nor 4 reaches toList, and the
        // result is [1, 2].
        assertEquals(listOf(1, 2), adapter.toList())
    }

    @Test
    fun abortOwnedByAnotherCollectorGoesOn() {
        // The abort's owner is an unrelated object, not the adapter's collector.
        val abort = CollectionAbortedException(Any())
        val adapter = AppAdapter(ValueHandler { true }, flow<Int> { throw abort })
        // Because the owner differs, the same exception is rethrown instead of ending collection
        // quietly.
        assertSame(abort, assertThrows(CollectionAbortedException::class.java) { runBlocking { adapter.toList() } })
    }

    @Test
    fun blockFlowEmitsInItsOwnContextOnly() = runBlocking {
        // Emitting from the flow's own coroutine collects both values in order.
        assertEquals(listOf(1, 2), MultiHandler { emit(1); emit(2) }.toList())
        // Emitting from another dispatcher breaks the flow's context rule, so collection fails
        // with IllegalStateException.
        val other = MultiHandler { withContext(Dispatchers.Default) { emit(1) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { other.toList() } }
        Unit
    }

    @Test
    fun createWrapperHoldsApplicationContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val made = Wrapper()
        val factory = object : WrapperFactory() { override fun create() = made }
        // Though built from an activity, the wrapper keeps the application context and the
        // factory's own wrapper.
        val wrapper = AppAdapter(activity, factory).createWrapper() as ContextBoundWrapper
        assertSame(activity.applicationContext, wrapper.context)
        assertSame(made, wrapper.wrapper)
        // The adapter built with an int also binds the application context.
        assertSame(activity.applicationContext, (AppAdapter(activity, 5).createWrapper() as ContextBoundWrapper).context)
    }

    @Test
    fun getInstanceDrainsQueueOnMainThread() {
        val first = Robolectric.buildActivity(Activity::class.java).get()
        val adapter = AppAdapter.getInstance(first)
        val queue = adapter.primary as ConcurrentLinkedQueue<*>
        // getInstance leaves an InterstitialAd at the head of the adapter's queue.
        val ad = queue.peek() as InterstitialAd
        // Idling runs the drain: the ad is shown once, removed from the queue, and no further work
        // stays on the looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ad.shownCount)
        assertTrue(queue.isEmpty())
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        val second = Robolectric.buildActivity(Activity::class.java).get()
        // A later activity gets the same adapter back, and that activity becomes its secondary
        // value.
        assertSame(adapter, AppAdapter.getInstance(second))
        assertSame(second, adapter.secondary)
    }
}
