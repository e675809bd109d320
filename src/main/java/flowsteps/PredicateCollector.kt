/*
 * Passes values downstream until the handler refuses one. The refused value is not emitted, and
 * the CollectionAbortedException thrown names this collector as its owner, so a catcher can tell
 * its own abort from another collector's.
 */
package flowsteps

import flowcontrol.CollectionAbortedException
import handlers.ValueHandler
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits on while the handler accepts; the first refused value ends the collection.
 */
class PredicateCollector(
    private val handler: ValueHandler,
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!handler.accept(value)) {
            throw CollectionAbortedException(this)
        }
        downstream.emit(value)
    }
}
