/*
 * Log message that names the index of a product whose JSON was invalid.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

class InvalidProductJsonAtIndex(
    val productIndex: Int,
) : Log.LogMessage {
    override fun message() = "Invalid product json at index $productIndex"
}
