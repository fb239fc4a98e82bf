package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

private val logError: (Throwable) -> Unit = { Log.error(it) }

/** Subscribes with Kotlin lambdas; an error without a handler is logged instead of crashing the app. */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe(onNext, onError, onComplete)

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe(onSuccess, onError)

/** Says that the subscription is meant to live as long as its source: nothing keeps or disposes it. */
@Suppress("UnusedReceiverParameter")
fun Disposable.ignoreDisposable() = Unit
