package fi.selbenix.editions.internal.entitlements

/**
 * Gives the signed token (JWT) of the user's entitlements, when there is one.
 */
interface JwtProvider {
    fun jwt(): String?
}
