/*
 * Keeps the confirmed items and a list of pending operations. computedItems replays those
 * operations over the items to show the set as it will look once they apply.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint

public data class ListApiState(
    public var items: MutableSet<ListApiItem> = mutableSetOf(),
    public val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {
    public val computedItems: Set<ListApiItem>
        @SuppressLint("ImplicitSamInstance")
        get() {
            // Works on a copy so that reading computedItems never changes items itself.
            val currentItems = items.toMutableSet()
            // Order matters: with items {a} and operations [Add b, Delete a], the result is {b}.
            // With Add x followed by Delete x, x ends up absent.
            for (operation in operations) {
                when (operation.operation) {
                    is Operation.Add -> currentItems.add(ListApiItem(operation.operation.item))
                    is Operation.Delete -> currentItems.remove(ListApiItem(operation.operation.item))
                    is Operation.GetAll -> {}
                }
            }
            return currentItems
        }
}
