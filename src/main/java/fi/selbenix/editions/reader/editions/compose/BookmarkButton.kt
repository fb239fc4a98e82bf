/*
 * Shows a bookmark toggle over a reader spread for the page the spread picks, and adds or removes
 * that page's bookmark through the gateway. The bookmarked flag is read from the gateway once and
 * kept in remembered state. It changes only when a gateway callback reports success; a failure
 * shows a long toast and leaves the flag as it was. The container width sets the icon size and
 * corner radius.
 */
package fi.selbenix.editions.reader.editions.compose

import android.annotation.SuppressLint
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition

@SuppressLint("ImplicitSamInstance")
@Composable
fun BookmarkButton(
    spread: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier
) {
     // When the spread names no page to bookmark, the composable returns early and draws nothing.
     val page = spread.pageForBookmark ?: return
     // The gateway takes 1-based numbers, so a pageNumber of 0 is stored as page 1.
     val number = page.pageNumber + 1

     // remember has no keys, so the gateway is asked only on first composition, and a later change
     // of spread or edition keeps the earlier value.
     val isBookmarked = remember {
         mutableStateOf(bookmarksGateway.isPageBookmarked(number, edition.id))
     }

     val context = LocalContext.current

     val windowInfo = LocalWindowInfo.current
     // Containers 600 dp wide or more get the larger icon and corner radius.
     val isTablet = with(LocalDensity.current) { windowInfo.containerSize.width.toDp() } >= 600.dp

     val cornerRadius = if (isTablet) 9.dp else 6.dp

     val iconRes = when {
         isTablet -> R.drawable.ic_bookmark_border_white_36dp
         else -> R.drawable.ic_bookmark_border_white_24dp
     }

     Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
         // A vertical bias runs from -1 at the top to 1 at the bottom, so 0.66 sets the button
         // about 83% of the way down, since (1 + 0.66) / 2 = 0.83; horizontally it is centred.
         Box(modifier = Modifier.align(BiasAlignment(0f, 0.66f))) {
             Box(modifier = Modifier.align(BiasAlignment(0f, 0.0f)).wrapContentSize()) {
                 IconButton(
                     onClick = {
                         if (isBookmarked.value) {
                             // The callback's boolean tells whether the gateway succeeded.
                             bookmarksGateway.removeBookmark(number, edition.id) { gateway_result ->
                                 if (!gateway_result) {
                                     Toast.makeText(context,context.getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show()
                                     return@removeBookmark
                                 }

                                 // Writing the state recomposes the button, so the tint below
                                 // changes to match.
                                 isBookmarked.value = false
                             }
                         } else {
                             bookmarksGateway.addBookmark(number, edition.title, edition.id) { gateway_result ->
                                 if (!gateway_result) {
                                     Toast.makeText(context,context.getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show()
                                     return@addBookmark
                                 }

                                 isBookmarked.value = true
                             }
                         }
                     },
                     modifier = Modifier.background(color = Color(0xaa000000), shape = RoundedCornerShape(cornerRadius)).wrapContentSize()
                 ) {
                     // The drawable is the same outline in both states; only the tint shows the
                     // bookmarked state.
                     Icon(
                         painter = painterResource(id = iconRes),
                         tint = if (isBookmarked.value) Color(0xff00aaeb) else Color.White,
                         contentDescription = "Bookmark"
                     )
                 }
             }
         }
     }
}
