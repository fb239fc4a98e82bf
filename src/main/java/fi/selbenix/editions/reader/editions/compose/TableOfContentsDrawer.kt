/*
 * Builds a table-of-contents side drawer for an edition reader. TableOfContentsDrawer wraps the
 * screen content in a modal navigation drawer whose sheet lists every article of the model's
 * edition, and it reports open and close transitions through onEvent. Picking an entry closes the
 * drawer and passes that article's first page id to the caller. When the edition has no articles,
 * no drawer is built and content receives false; otherwise content receives true. Each row shows
 * kicker, title, page number, author and description, and swaps its colours while pressed.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent

import java.util.UUID

import kotlinx.coroutines.launch

@Composable
fun ListenToDrawerStateEvents(
  drawerState: DrawerState,
  configuration: Configuration,
  onEvent: (EditionsReaderEvent) -> Unit,
) {
  // The flow reads isOpen from snapshot state, so it emits again whenever the drawer value
  // changes. Orientation is taken from the passed configuration at the moment each change is
  // handled, not when the listener is set up.
  val drawerIsOpen = snapshotFlow { drawerState.isOpen }
  CollectChanges(drawerIsOpen) { isOpen ->
    val orientation = configuration.analyticsOrientation()
    if (isOpen) {
      onEvent(EditionsReaderEvent.DidOpenTOCList(orientation))
    } else {
      onEvent(EditionsReaderEvent.DidCloseTOCList(orientation))
    }
  }
}

@Composable
fun TableOfContents(
  model: EditionsReaderModel,
  onArticleClick: (UUID) -> Unit,
) {
  ModalDrawerSheet(
    drawerShape = RectangleShape,
  ) {
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.White, RectangleShape),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      contentPadding = PaddingValues(vertical = 20.dp),
    ) {
      // Rows are produced by index over the article count and looked up again in the list, so the
      // list order is the on-screen order.
      items(
        model.edition.articles.count(),
      ) {
        val article = model.edition.articles[it]
        // Every article must have at least one page id, because first() throws
        // NoSuchElementException on an empty pagesIds list when the row is tapped.
        TableOfContentsItem(
          article = article,
          onClick = {
            onArticleClick(article.pagesIds.first())
          },
        )
      }
    }
  }
}

@Composable
fun TableOfContentsDrawer(
  modifier: Modifier = Modifier,
  state: DrawerState = rememberDrawerState(DrawerValue.Closed),
  model: EditionsReaderModel,
  onArticleClick: (UUID) -> Unit,
  onEvent: (EditionsReaderEvent) -> Unit,
  content: @Composable (Boolean) -> Unit,
) {
  // With nothing to list, the drawer and the event listener are both left out, and content(false)
  // tells the wrapped screen that no drawer surrounds it.
  if (model.edition.articles.isEmpty()) {
    content(false)
    return
  }

  val scope = rememberCoroutineScope()
  ListenToDrawerStateEvents(drawerState = state, configuration = LocalConfiguration.current, onEvent = onEvent)

  // Swipe gestures are disabled, so the drawer opens and closes only when code changes the given
  // DrawerState. The transparent scrim leaves the content behind the sheet undimmed.
  ModalNavigationDrawer(
    modifier = modifier,
    drawerState = state,
    drawerContent = {
      TableOfContents(
        model = model,
        onArticleClick = {
          scope.launch { state.close() }
          onArticleClick(it)
        },
      )
    },
    scrimColor = Color.Transparent,
    gesturesEnabled = false,
    content = {
      content(true)
    },
  )
}

@Composable
fun TableOfContentsItem(
  article: LegacyArticle,
  onClick: () -> Unit = {},
) {
  // Remembering the source keeps one instance across recompositions, so the pressed state below
  // follows the same press from start to end.
  val interactionSource = remember {
    MutableInteractionSource()
  }
  val pressed = interactionSource.collectIsPressedAsState()
  // With indication set to null there is no ripple, so this swap is the only press feedback. For
  // example, while pressed the text is white on dark grey; once released it goes back to black on
  // white.
  val contentColor = if (pressed.value) Color.White else Color.Black
  val backgroundColor = if (pressed.value) Color.DarkGray else Color.White

  Box(
    modifier = Modifier
      .background(backgroundColor, RectangleShape)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
      )
      .fillMaxWidth(),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      modifier = Modifier.padding(horizontal = 20.dp, vertical = 15.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      val kicker = article.kicker
      if (!kicker.isNullOrEmpty()) {
        Text(
          text = kicker.toString(),
          color = contentColor,
          fontSize = 12.sp,
        )
      }
      Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
      ) {
        val title = article.title
        // The weighted title takes all width left after the page number, which pushes the number
        // to the end of the row. When the title is null, the page number sits at the start
        // instead.
        if (title != null) {
          Text(
            modifier = Modifier.weight(1f),
            text = article.title.toString(),
            color = contentColor,
            fontSize = 19.sp,
          )
        }
        Text(
          modifier = Modifier.alpha(0.7f),
          text = article.pageNumber,
          color = contentColor,
          fontSize = 16.sp,
        )
      }
      val author = article.author
      if (!author.isNullOrEmpty()) {
        Text(
          text = author.toString(),
          color = contentColor,
          fontSize = 12.sp,
        )
      }
      val shortDescription = article.shortDescription
      if (!shortDescription.isNullOrEmpty()) {
        Text(
          modifier = Modifier.alpha(0.8f),
          text = shortDescription.toString(),
          color = contentColor,
          fontSize = 12.sp,
          fontFamily = FontFamily.Serif,
        )
      }
    }
  }
}

/**
 * The empty pagesIds list is harmless here because the preview uses the default no-op onClick,
 * which never calls first().
 */
@Preview(device = "spec:width=320dp,height=650dp,dpi=440", showBackground = true)
@Composable
fun TableOfContentsItemPreview() {
  TableOfContentsItem(
    article = LegacyArticle(
      title = "Title",
      author = "Author",
      kicker = "Kicker",
      shortDescription = "Short description",
      pagesIds = emptyList(),
      pageNumber = "1",
    ),
  )
}
