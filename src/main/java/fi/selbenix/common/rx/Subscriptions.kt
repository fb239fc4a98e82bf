package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

private val logError: (Throwable) -> Unit = { Log.error(it) }

/** Subscribes with a Kotlin lambda; an error is logged instead of crashing the app. */
fun <T : Any> Observable<T>.subscribeBy(onNext: (T) -> Unit): Disposable = subscribe(onNext, logError)

fun <T : Any> Single<T>.subscribeBy(onSuccess: (T) -> Unit): Disposable = subscribe(onSuccess, logError)

/** Says that the subscription is meant to live as long as its source: nothing keeps or disposes it. */
@Suppress("UnusedReceiverParameter")
fun Disposable.ignoreDisposable() = Unit
