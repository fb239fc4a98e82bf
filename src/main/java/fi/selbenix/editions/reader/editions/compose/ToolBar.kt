/*
 * Draws a black, center-aligned top bar that shows the edition's title in white. It has a menu
 * button on the left only when navigation is shown, and a close button on the right. Each button
 * forwards its click to a callback supplied by the caller.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fi.selbenix.editions.reader.editions.EditionsReaderModel

/**
 * Both callbacks default to no-ops, so buttons whose callback is omitted do nothing when tapped.
 */
@Composable
fun ToolBar(
    modifier: Modifier = Modifier,
    model: EditionsReaderModel,
    isNavigationShown: Boolean,
    onNavigateButtonClick: () -> Unit = {},
    onMainButtonClick: () -> Unit = {}
) {
    // Only the title reads this value; each button sets its own white tint.
    val colorForegroundMain = Color.White
    CenterAlignedTopAppBar(
        title = { Text(model.edition.title, color = colorForegroundMain) },
        modifier = modifier,
        navigationIcon = {
            if (isNavigationShown) {
                // When isNavigationShown is false, this block emits nothing and the navigation
                // slot stays empty.
                val buttonColor = Color.White
                IconButton(onClick = onNavigateButtonClick) {
                    Icon(
                        Icons.Filled.Menu,
                        contentDescription = null,
                        tint = buttonColor
                    )
                }
            }
        },
        actions = {
            val buttonColor = Color.White
            IconButton(onClick = onMainButtonClick) {
                // Neither icon has a content description, so accessibility services announce no
                // label for these buttons.
                Icon(Icons.Filled.Close, contentDescription = null, tint = buttonColor)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black
        )
    )
}
