/*
 * Remembers checked ids in a set, so marking an id twice keeps one entry.
 */
package selection

class SelectionTracker {
    val checkedIds = HashSet<Int>()

    fun markChecked(id: Int) {
        checkedIds.add(id)
    }
}
