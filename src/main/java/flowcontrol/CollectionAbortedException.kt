package flowcontrol

import java.util.concurrent.CancellationException

/**
 * Ends a collection early; the owner is the collector that ended it.
 */
class CollectionAbortedException(val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
