// Part of the stand-in for the ad service's client (see AdManager.kt): the result of an ad call in a form
// Java can test with instanceof.
package fi.selbenix.ads

sealed class ResultCompat<T> {
    class Success<T>(val value: T) : ResultCompat<T>()

    class Failure<T>(val exception: Throwable) : ResultCompat<T>()
}
