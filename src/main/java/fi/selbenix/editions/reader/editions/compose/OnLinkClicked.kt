/*
 * Function type for callbacks handed an EditionsLink; returns nothing.
 */
package fi.selbenix.editions.reader.editions.compose

import fi.selbenix.editions.reader.editions.EditionsLink

typealias OnLinkClicked = (EditionsLink) -> Unit
