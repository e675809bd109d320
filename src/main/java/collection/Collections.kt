/*
 * ImmutableList copies its items, so later changes to the source list do not show through it.
 * EMPTY is one shared empty list, and toMap returns a fresh map in insertion order.
 */
package collection

/**
 * A read-only list.
 */
open class ImmutableList(items: List<Any?>) : List<Any?> by items.toList()

object RegularImmutableList {
    val EMPTY = ImmutableList(emptyList())
}

/**
 * Entries to be taken as a map.
 */
class CollectionSupport(private val entries: Map<Any?, Any?>) {
    fun toMap(): Map<Any?, Any?> = LinkedHashMap(entries)

    companion object {
        // Throws NoSuchElementException on an empty list.
        fun <T> getLast(list: List<T>): T = list.last()
    }
}

class SnapshotOptions

class MapSnapshot {
    lateinit var map: Map<Any?, Any?>
    lateinit var options: SnapshotOptions
}
