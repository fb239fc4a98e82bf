/*
 * Draws an app top bar in Compose from a TopBarState held in a MutableState. TopBar picks the
 * background and height, then stacks an optional centered logo under a 56dp row in one Box. The
 * row places the left-side content, a weighted spacer, then the right-side buttons. The left side
 * is either buttons configured for the section front, or a back button followed by a logo, title
 * or back text. Each button gets its action, drawable, tint and accessibility label by
 * TopBarButtonId from TopBarButtonResourceProvider and the state's action and toggle maps. Config
 * values that are null fall back to dimension resources or fixed dp, sp and color values.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.accompanist.drawablepainter.rememberDrawablePainter

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TopBarButtonResourceProvider

@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    topBarState: MutableState<TopBarState>,
) {
    // remember has no key here, so the first MutableState instance passed in is kept across
    // recompositions. Updates still arrive because the code reads its value on every
    // recomposition.
    val stateHolder = remember { topBarState }
    val config = stateHolder.value.config
    val logoMode = stateHolder.value.titleMode is TopBarTitleMode.Logo
    val context = LocalContext.current
    val backgroundColor = config?.backgroundColor?.let { Color(it.colorForCurrentTheme(context)) } ?: Color.White
    // In logo mode the configured logoBarHeight wins, so 80 gives an 80dp bar, and a null value
    // gives 56dp. Other modes are always 56dp. The contents row stays 56dp, so in a taller bar its
    // vertical position comes from the alignment in TopBarContents.
    val topBarHeight = if (logoMode) config?.logoBarHeight?.dp ?: 56.dp else 56.dp

    val topBarModifier = modifier
        .fillMaxWidth()
        .height(topBarHeight)
        .background(backgroundColor, RectangleShape)

    Box(modifier = topBarModifier, contentAlignment = Alignment.TopStart) {
        val appLogoProvider = AppLogoProvider(config)
        val appLogoDrawable: Drawable? = if (logoMode) {
            // This remember has no key, so the drawable built on the first logo-mode composition
            // is reused even if config later changes.
            remember { appLogoProvider.appLogoDrawableForTopBarWithButtons }
        } else {
            null
        }

        // Box draws its children in order, so the centered logo goes in first and the button row
        // is drawn above it and takes touches over it.
        CenteredAppLogo(stateHolder.value.titleMode, appLogoDrawable, config)

        TopBarContents(
            state = stateHolder.value,
            appLogoDrawable = appLogoDrawable,
            height = 56.dp,
        )
    }
}

@Composable
private fun BoxScope.CenteredAppLogo(titleMode: TopBarTitleMode, appLogoDrawable: Drawable?, config: TopBarConfig?) {
    // Only a logo in CENTER position is drawn here. A LEFT logo is drawn by
    // DefaultLeftSideContents, inside the row.
    if (titleMode is TopBarTitleMode.Logo && titleMode.logoPosition == AppLogoPosition.CENTER) {
        // ContentScale.Inside only scales the logo down, never up. Width comes from logoWidth or
        // wraps the content. Height comes from logoBarHeight or the centered max-height dimension.
        Image(
            painter = rememberDrawablePainter(appLogoDrawable),
            contentDescription = "App logo",
            modifier = Modifier
                .align(Alignment.Center)
                .then(config?.logoWidth?.let { Modifier.width(it.dp) } ?: Modifier.wrapContentWidth())
                .then(
                    config?.logoBarHeight?.let { Modifier.height(it.dp) }
                        ?: Modifier.height(dimensionResource(R.dimen.m_applogo_centered_max_height)),
                ),
            contentScale = ContentScale.Inside,
        )
    }
}

@Composable
private fun BoxScope.TopBarContents(
    state: TopBarState,
    appLogoDrawable: Drawable?,
    height: Dp,
) {
    val context = LocalContext.current
    // The alignment only has a visible effect when the logo bar is taller than the 56dp row. TOP
    // and BOTTOM pin the row to that edge, and null or any other value centers it.
    val alignment = if (state.titleMode is TopBarTitleMode.Logo) {
        when (state.config?.logoBarButtonAlignment) {
            TopBarButtonAlignment.TOP -> Alignment.TopCenter
            TopBarButtonAlignment.BOTTOM -> Alignment.BottomCenter
            else -> Alignment.Center
        }
    } else Alignment.Center

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(
                top = 1.dp,
                end = dimensionResource(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons),
                bottom = 1.dp,
            ).align(alignment),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val resources = LocalResources.current
        // One provider is built per recomposition and shared by both sides, so their buttons
        // resolve drawables and tints the same way.
        val buttonResourceProvider = TopBarButtonResourceProvider(resources, state.config)
        LeftSideContents(state, appLogoDrawable, context, buttonResourceProvider)
        // The weighted spacer takes all the width left over, which pushes RightSideContents to the
        // end even though the Row is arranged from Start.
        Spacer(modifier = Modifier.weight(1.0f))
        RightSideContents(context, state, buttonResourceProvider)
    }
}

@Composable
private fun LeftSideContents(
    state: TopBarState,
    appLogoDrawable: Drawable?,
    context: Context,
    buttonResourceProvider: TopBarButtonResourceProvider,
) {
    // On the section front, a non-empty list of configured left buttons replaces the whole default
    // left side, including the back button and the logo or title. A null or empty list falls back
    // to the default.
    if (state.location == TopBarLocation.SectionFront) {
        val sectionFrontLeftButtons = state.config?.sectionFrontLeftSideButtons
        if (!sectionFrontLeftButtons.isNullOrEmpty()) {
            LeftMargin()
            for (buttonConfig in sectionFrontLeftButtons) {
                TopBarButton(
                    context = context,
                    state = state,
                    buttonResourceProvider = buttonResourceProvider,
                    buttonId = buttonConfig.id,
                )
            }
        } else {
            DefaultLeftSideContents(state, appLogoDrawable, context, buttonResourceProvider)
        }
    } else {
        DefaultLeftSideContents(state, appLogoDrawable, context, buttonResourceProvider)
    }
}

@Composable
private fun DefaultLeftSideContents(
    state: TopBarState,
    appLogoDrawable: Drawable?,
    context: Context,
    buttonResourceProvider: TopBarButtonResourceProvider,
) {
    // left side: either back button, custom text, or logo
    val closeAction = state.close

    // The back button is shown whenever close is set, whatever the title mode. The title mode then
    // adds its own content after it.
    if (closeAction != null) {
        BackButton(state, context, buttonResourceProvider)
    }
    when (val titleMode = state.titleMode) {
        is TopBarTitleMode.Hidden -> {
        }
        is TopBarTitleMode.Logo -> {
            if (titleMode.logoPosition == AppLogoPosition.LEFT) {
                val isClosable = closeAction != null
                // LeftMargin is added only when there is no back button, because the back button
                // already has 8dp of horizontal padding.
                if (!isClosable) {
                    LeftMargin()
                }
                // With logoWidth set, the height wraps the content. Without it, the height is
                // fixed to the centered max-height dimension. Tapping the logo runs close if set;
                // otherwise it runs a remembered no-op lambda, which keeps the clickable's
                // callback instance stable.
                Image(
                    painter = rememberDrawablePainter(appLogoDrawable),
                    contentDescription = "App logo",
                    modifier = Modifier
                        .then(state.config?.logoWidth?.let { Modifier.width(it.dp) } ?: Modifier.wrapContentWidth())
                        .then(
                            if (state.config?.logoWidth != null) Modifier.wrapContentHeight() else Modifier.height(dimensionResource(R.dimen.m_applogo_centered_max_height)),
                        )
                        .clickable(onClick = state.close ?: remember<() -> Unit> { {} }),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        is TopBarTitleMode.Title -> {
            // The title text also runs close when tapped. When close is null, the tap does
            // nothing.
            TitleText(
                context = context,
                state = state,
                text = titleMode.title,
                modifier = Modifier.clickable(onClick = state.close ?: remember<() -> Unit> { {} }),
            )
        }
        is TopBarTitleMode.Back -> {
            // Back mode shows the localized back-button string as its text instead of a configured
            // title.
            val resources = LocalResources.current
            TitleText(
                context = context,
                state = state,
                text = resources.getString(R.string.ui_back_button),
                modifier = Modifier.clickable(onClick = state.close ?: remember<() -> Unit> { {} }),
            )
        }
    }
}

@Composable
private fun RightSideContents(
    context: Context,
    state: TopBarState,
    buttonResourceProvider: TopBarButtonResourceProvider,
) {
    // right side always buttons
    val buttons = if (state.location == TopBarLocation.SectionFront) {
        val sectionFrontRightButtons = state.config?.sectionFrontRightSideButtons
        if (!sectionFrontRightButtons.isNullOrEmpty()) {
            // Configured right buttons are reduced to their ids. They replace state.buttons only
            // when the list is non-empty.
            sectionFrontRightButtons.map { it.id }
        } else {
            state.buttons
        }
    } else {
        state.buttons
    }
    // Buttons render in list order. A duplicate id renders a second button with the same action.
    for (buttonId in buttons) {
        TopBarButton(
            context = context,
            state = state,
            buttonResourceProvider = buttonResourceProvider,
            buttonId = buttonId,
        )
    }
}

@Composable
private fun TopBarButton(
    context: Context,
    state: TopBarState,
    buttonResourceProvider: TopBarButtonResourceProvider,
    buttonId: TopBarButtonId,
) {
    // If no action is mapped for the id, the button still renders and is clickable, and each tap
    // logs a warning. That lambda is remembered per buttonId.
    val action = state.actions[buttonId] ?: remember<() -> Unit>(buttonId) { { Log.warn({ "No action for button $buttonId" }) } }
    // clickable sits outside the padding, so the start spacing is part of the touch area. The
    // semantics label is re-read with the current toggle state, so a toggle button can announce a
    // different title in each state.
    val buttonModifier =
        Modifier
            .clickable(role = Role.Button, onClick = action)
            .then(Modifier.semantics { contentDescription = buttonResourceProvider.buttonTitle(buttonId, state.toggleState) })
            .then(Modifier.padding(start = state.config?.buttonSpacing?.dp ?: dimensionResource(R.dimen.m_top_bar_buttons_spacing)))
    Box(modifier = buttonModifier) {
        // Toggle buttons pick their drawable from toggleState. An id with no entry counts as off
        // (false).
        val buttonImagePainter = if (buttonId.isToggleButton()) {
            rememberDrawablePainter(buttonResourceProvider.toggleButtonDrawable(buttonId, state.toggleState[buttonId] ?: false))
        } else {
            rememberDrawablePainter(buttonResourceProvider.buttonDrawable(buttonId))
        }
        // SrcIn tinting keeps the drawable's alpha and replaces its colors with the single tint.
        // The tint can depend on the toggle state passed to the provider.
        val buttonColorFilter = Color(buttonResourceProvider.buttonTint(context, state.toggleState, buttonId))
        Image(
            painter = buttonImagePainter,
            contentDescription = null, // accessibility label set in the semantics modifier
            modifier = Modifier
                .height(44.dp)
                .then(state.config?.buttonWidth?.let { Modifier.width(it.dp) } ?: Modifier.wrapContentWidth()),
            contentScale = ContentScale.Inside,
            colorFilter = ColorFilter.tint(buttonColorFilter, BlendMode.SrcIn),
        )
    }
}

@Composable
private fun BackButton(
    state: TopBarState,
    context: Context,
    buttonResourceProvider: TopBarButtonResourceProvider,
) {
    // The shown callers add BackButton only when close is non-null, so the no-op fallback keeps
    // the type non-null rather than being reached.
    val action = state.close ?: remember<() -> Unit> { {} }
    val modifier =
        Modifier
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 8.dp)
    Box(modifier = modifier) {
        // A back drawable from the provider takes priority. When it returns null, the bundled
        // left-arrow vector resource is used instead.
        val backButtonDrawable = buttonResourceProvider.backButtonDrawable()?.run { rememberDrawablePainter(this) }
            ?: painterResource(R.drawable.baseline_keyboard_arrow_left_black_24)
        val resources = LocalResources.current
        // With no configured backButtonColor the arrow is tinted white, which matches the fallback
        // background color only when backButtonColor is also configured.
        val backButtonColorFilter = state.config?.backButtonColor?.let { Color(it.colorForCurrentTheme(context)) } ?: Color.White
        Image(
            painter = backButtonDrawable,
            contentDescription = resources.getString(R.string.ui_back_button),
            modifier = Modifier
                .height(46.dp)
                .wrapContentWidth(),
            contentScale = ContentScale.Inside,
            colorFilter = ColorFilter.tint(backButtonColorFilter, BlendMode.SrcIn),
        )
    }
}

@Composable
private fun LeftMargin() {
    // This width matches the row's end padding, keeping the two side insets equal.
    Spacer(modifier = Modifier.width(dimensionResource(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons)))
}

@Composable
private fun TitleText(context: Context, state: TopBarState, text: String, modifier: Modifier) {
    // A null font leaves fontFamily null, so Text uses its default family.
    val fontFamily = state.config?.titleConfig?.font?.let { FontFamily(typeface(it)) }
    val fontSize = state.config?.titleConfig?.size?.sp ?: 16.sp
    // Color precedence is the title color group, then the back-button color, then the default
    // foreground. For example, with no title color but a back-button color set, the title matches
    // the back arrow.
    val textColor = Color(state.config?.titleConfig?.colorGroup?.colorForCurrentTheme(context) ?: state.config?.backButtonColor?.colorForCurrentTheme(context) ?: ColorGroup.defaultForeground.colorForCurrentTheme(context))
    Text(
        text = text,
        color = textColor,
        fontSize = fontSize,
        fontFamily = fontFamily,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = modifier.padding(top = 2.dp),
    )
}
