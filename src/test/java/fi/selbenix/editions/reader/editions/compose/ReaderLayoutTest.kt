package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderLayoutTest {

    @Test
    fun portraitShowsOnePagePerScreenWithTwoSnapPointsPerSpread() {
        val attributes = calculateAttributes(IntSize(1000, 1100), 16, testModel(spreadCount = 1))

        // The cover (fitted to 880x1100) is centred in the first screen
        assertEquals(Rect(60f, 0f, 940f, 1100f), attributes[0].rect)
        assertEquals(listOf(0f), attributes[0].snappingPoints)
        // The spread starts after the cover's right padding and the spacing; each page is centred
        // in its own screen and the two meet
        assertEquals(Rect(1076f, 0f, 2836f, 1100f), attributes[1].rect)
        assertEquals(listOf(1016f, 1896f), attributes[1].snappingPoints)
        assertEquals(Rect(880f, 0f, 1760f, 1100f), attributes[1].rightItemRect)
    }

    @Test
    fun landscapeShowsTheWholeSpreadAndZoomScalesOnlyItsSpread() {
        val model = testModel(spreadCount = 1)
        val attributes = calculateAttributes(IntSize(2000, 1000), 16, model, AppliedZoom(1, 2f, -500f))

        // The cover sits in the right half, the back in the left half
        assertEquals(Rect(1000f, 0f, 1800f, 1000f), attributes[0].rect)
        assertEquals(1f, attributes[0].zoom)
        // The zoomed spread: both pages doubled, its top taken from the zoom
        assertEquals(Rect(2016f, -500f, 5216f, 1500f), attributes[1].rect)
        assertEquals(listOf(2016f), attributes[1].snappingPoints)
        assertEquals(2f, attributes[1].zoom)
    }

    @Test
    fun gridHasTwoColumnsAndAnAdTakesNoCell() {
        val grid = calculateGridAttributes(2, IntSize(1000, 2000), testModel(spreadCount = 2, withAd = true))

        // padding 20, cell width 470, page height 235 / 0.8 = 293
        assertEquals(Rect(255f, 20f, 490f, 313f), grid[0].rect)
        assertEquals(Rect(510f, 20f, 980f, 313f), grid[1].rect)
        // The ad reuses the cell of the spread before it and is skipped by the grid
        assertTrue(grid[2].skipFromGridLayout)
        assertEquals(grid[1].rect.top, grid[2].rect.top)
        // The next spread starts the second row
        assertEquals(Rect(20f, 333f, 490f, 626f), grid[3].rect)
    }

    @Test
    fun layoutOffsetsSnapToThePageOfThePosition() {
        val model = testModel(spreadCount = 1)
        val layout = LayoutInfo(swiperSize = IntSize(1000, 1100), toolbarHeight = 100f, model = model)
        val rightPageOfSpread = Position(model.spreads[1].contentIds[1])

        val stable = layout.stableLayoutInfo(rightPageOfSpread)

        assertEquals(Offset(1896f, 0f), stable.offsetState.value)
        // Panning clamps at the start of the strip
        assertEquals(0f, layout.layoutInfoWithPan(Offset(300f, 0f)).offsetState.value.x)
    }
}
