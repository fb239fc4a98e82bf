/*
 * Exposes a single list, identified by listId, as a store driven by a reducer. The public methods
 * only turn calls into commands, and ListApiReducer handles each one; it also receives the
 * networking, cache, parser, scheduler and UUID source. Construction builds the reducer, then a
 * store that starts from an empty ListApiState. It then wires an events stream that merges the
 * reducer's errors with state changes, and finally sends ReadCache.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

public class ListApiService public constructor(
        listId: String,
        maxOperations: Int,
        networking: ListApiNetworking,
        bookshelfListParser: ListApiParser,
        cache: ListApiCache,
        uuidSource: () -> UUID = { UUID.randomUUID() },
        looper: Looper? = Looper.getMainLooper(),
        scheduler: Scheduler = UiScheduler.scheduler,
        disposeBag: CompositeDisposable
) {
    public val events: Observable<Event>

    private val store: ReducerStore<ListApiState, ListApiCommand>

    private val reducer = ListApiReducer(
            listId,
            maxOperations,
            networking,
            scheduler,
            uuidSource,
            cache,
            bookshelfListParser,
            disposeBag
    )

    // The store must exist before events can be derived from its valueObservable, so it is built
    // first.
    init {
        store = ReducerStore<ListApiState, ListApiCommand>(
                ListApiState(),
                Reducer(reducer::reduce),
                looper,
        )
        // Each reducer error reaches listeners as a ServiceFailure event next to the state
        // updates.
        val serviceErrorEvents = reducer.errors.map<Event>(Event::ServiceFailure)
        val stateUpdateEvents =
                store.valueObservable
                        .filter { change -> change.old != change.new }
                        .map<Event> { change ->
                            Event.StateUpdate(
                                    change.old,
                                    change.new
                            )
                        }
        events = Observable.merge(serviceErrorEvents, stateUpdateEvents)
        // ReadCache is sent only after the store and events are set up, so cache loading starts as
        // soon as the service is constructed.
        store.send(ListApiCommand.ReadCache)
    }

    public fun add(itemId: String) {
        store.send(ListApiCommand.Add(itemId))
    }

    public fun delete(itemId: String) {
        store.send(ListApiCommand.Delete(itemId))
    }

    // Reads the store's current value directly, without sending any command.
    public fun getState(): ListApiState = store.currentValue

    public fun update() {
        store.send(ListApiCommand.StartUpdate)
    }
}
