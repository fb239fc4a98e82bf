/*
 * Commands for a bookshelf list API form a closed set. An exhaustive when over ListApiCommand must
 * cover each subclass, so adding one breaks such code until it is handled.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

internal sealed class ListApiCommand {
    /**
     * StartUpdate and ReadCache carry no data, so each is a singleton object.
     */
    internal object StartUpdate : ListApiCommand()

    internal object ReadCache : ListApiCommand()
    internal data class Add(val itemId: String) : ListApiCommand()
    internal data class Cache(val data: String) : ListApiCommand()
    internal data class Delete(val itemId: String) : ListApiCommand()
    internal data class RemoveDelete(val itemId: String) : ListApiCommand()
    internal data class SaveAdded(val itemId: String) : ListApiCommand()
    internal data class RemoveOperation(val operationId: UUID) : ListApiCommand()

    internal data class UpdateWithItems(
        val items: Set<ListApiItem>
    ) : ListApiCommand()

}
