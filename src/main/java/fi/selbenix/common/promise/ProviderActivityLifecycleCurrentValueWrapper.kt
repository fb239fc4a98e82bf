package fi.selbenix.common.promise

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/** The current value of something that an activity provides while it lives; empty until one is there. */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {

    class CurrentValue<T>(val value: T?)

    val observable: BehaviorSubject<CurrentValue<T>> = BehaviorSubject.createDefault(CurrentValue(null))

    /** The value as soon as there is one. */
    val validSingle: Single<T>
        get() = observable.filter { it.value != null }.map { it.value!! }.firstOrError()
}
