/*
 * Turns list commands into a new list state plus effects, keeping a set of list items and a
 * bounded list of pending operations. Add and Delete record a pending operation under a fresh id,
 * build the request at once, and return an effect that makes the network call. On success that
 * effect updates the items, drops the operation and sends StartUpdate, which fetches the whole
 * list, caches the raw data and replaces the items. Failures go to the errors stream rather than
 * into state, and each subscription joins the shared disposeBag and delivers on the given
 * scheduler.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * maxOperations caps how many Add or Delete operations may be pending at once, and listId tags
 * every operation and every mapped item.
 */
internal class ListApiReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListApiNetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListApiCache,
    private val bookshelfListParser: ListApiParser,
    private val disposeBag: CompositeDisposable
) {
    @SuppressLint("ImplicitSamInstance")
    fun reduce(
        oldState: ListApiState,
        action: ListApiCommand
    ): Pair<ListApiState, List<Effect<ListApiCommand>>> {
        // Copies both collections into new mutable ones, so the steps below change only the
        // returned state and never the collections of oldState.
        val state = ListApiState(oldState.items.toMutableSet(), oldState.operations.toMutableList())
        val noEffects = emptyList<Effect<ListApiCommand>>()

        when (action) {
            is ListApiCommand.Add -> {
                val operation = Operation.Add(listId, action.itemId, emptyMap())

                // With maxOperations 3 and three operations pending, a fourth Add is rejected with
                // TooManyOperations before any id is drawn, and the state comes back unchanged.
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return Pair(state, noEffects)
                }

                val id = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, id)
                // The operation is recorded before the request is built, so it is pending while
                // the effect runs; it is removed in the catch below if building fails.
                state.operations.add(identifiableOperation)

                try {
                    // Building the request here rather than inside the effect means a missing
                    // authentication surfaces in this reducer, where the catch can clear the
                    // cache.
                    val request = networking.makeAddRequest(operation)

                    // On error the pending operation is dropped and any throwable that is not
                    // already a Failure is wrapped in Unknown. On success the item is saved before
                    // the operation is removed, and StartUpdate then resyncs the whole list from
                    // the server.
                    val effect = Effect { sendCommand ->
                        networking.add(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    sendCommand(ListApiCommand.RemoveOperation(id))
                                    errorPublisher.onNext((it as? Failure)
                                        ?: Failure.Unknown(operation, it))
                                },
                                onSuccess = {
                                    sendCommand(ListApiCommand.SaveAdded(action.itemId))
                                    sendCommand(ListApiCommand.RemoveOperation(id))
                                    sendCommand(ListApiCommand.StartUpdate)
                                }
                            ).disposeIn(disposeBag)
                    }

                    return Pair(state, listOf(effect))
                } catch (e: Exception) {
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for add: ${e.message}")
                    }
                    // Undoes the earlier add of the operation, so a failed request build leaves
                    // the pending count as it was; control then falls through to the final return
                    // with no effects.
                    state.operations.remove(identifiableOperation)
                }
            }

            is ListApiCommand.RemoveOperation -> {
                // Removes by id, so an id that is not pending, such as one already removed, leaves
                // the list unchanged.
                state.operations.removeAll { it.id == action.operationId }
            }

            is ListApiCommand.SaveAdded -> {
                state.items.add(ListApiItem(action.itemId))
            }

            is ListApiCommand.Delete -> {
                val operation = Operation.Delete(listId, action.itemId)

                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return Pair(state, noEffects)
                }

                val id = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, id)
                state.operations.add(identifiableOperation)

                try {
                    val request = networking.makeDeleteRequest(operation)

                    val effect = Effect { sendCommand ->
                        networking.delete(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    sendCommand(ListApiCommand.RemoveOperation(id))
                                    errorPublisher.onNext((it as? Failure)
                                        ?: Failure.Unknown(operation, it))
                                },
                                onSuccess = {
                                    sendCommand(ListApiCommand.RemoveDelete(action.itemId))
                                    sendCommand(ListApiCommand.RemoveOperation(id))
                                    sendCommand(ListApiCommand.StartUpdate)
                                }
                            ).disposeIn(disposeBag)
                    }

                    return Pair(state, listOf(effect))
                } catch (e: Exception) {
                    // As for add, a missing authentication clears the cache and reports
                    // AuthenticationRequired; any other exception is only logged.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for delete: ${e.message}")
                    }
                    state.operations.remove(identifiableOperation)
                }
            }

            is ListApiCommand.RemoveDelete -> {
                // Removal builds a new ListApiItem, so it matches by equality rather than by the
                // instance that was stored.
                state.items.remove(ListApiItem(action.itemId))
            }

            // A full update records no pending operation and is not limited by maxOperations.
            ListApiCommand.StartUpdate -> {
                try {
                    val getAllRequest = networking.makeGetAllRequest()

                    // On success the raw data is cached before the parsed items replace the state;
                    // on error only a Failure is published and the state is left alone.
                    val effect = Effect { sendCommand ->
                        networking.getAll(getAllRequest)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    errorPublisher.onNext((it as? Failure)
                                        ?: Failure.Unknown(Operation.GetAll, it))
                                },
                                onSuccess = { data ->
                                    sendCommand(ListApiCommand.Cache(data.rawData))
                                    sendCommand(
                                        ListApiCommand.UpdateWithItems(
                                            data.listApiData.mapToItem(listId).toSet()
                                        )
                                    )
                                }
                            ).disposeIn(disposeBag)
                    }

                    return Pair(state, listOf(effect))
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Only a missing authentication changes state here: the cache, items and
                    // pending operations are all cleared, and no Failure is published.
                    when (e) {
                        is AuthenticationNotFoundException -> {
                            cache.delete()
                            state.items.clear()
                            state.operations.clear()
                        }
                    }
                }
            }

            is ListApiCommand.UpdateWithItems -> {
                // Replaces the whole set, so any locally saved item that the new data lacks is
                // dropped.
                state.items = action.items.toMutableSet()
            }

            is ListApiCommand.Cache -> {
                // Writes the cache directly in the reducer rather than through an effect.
                cache.cache(action.data)
            }

            is ListApiCommand.ReadCache -> {
                try {
                    // The cached data is parsed and mapped with listId into an UpdateWithItems
                    // command, the same path the network data takes.
                    val effect = Effect { sendCommand ->
                        cache.read().observeOn(scheduler)
                            .subscribeBy(
                                onSuccess = {
                                    val data = bookshelfListParser.parse(it)
                                    sendCommand(ListApiCommand.UpdateWithItems(data.mapToItem(listId).toSet()))
                                }
                            ).disposeIn(disposeBag)
                    }

                    return Pair(state, listOf(effect))
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                }
            }
        }

        // Commands that only change state end here, as do Add, Delete, StartUpdate and ReadCache
        // when building their request or effect threw.
        return Pair(state, noEffects)
    }

    /**
     * A PublishSubject passes values only to current subscribers, so a Failure emitted before
     * anyone subscribes to errors is not delivered.
     */
    private val errorPublisher: PublishSubject<Failure> = PublishSubject.create()
    /**
     * Exposed as an Observable so that callers can listen for failures but cannot emit them.
     */
    val errors: Observable<Failure> = errorPublisher
}
