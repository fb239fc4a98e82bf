package fi.selbenix.editions.reader.crosswords

import android.content.Context

/**
 * Flashes a puzzle when it comes into view, to show that its boxes can be filled, until the user
 * has once typed into a crossword.
 */
class PuzzleViewHighlightCoordinator(private val view: PuzzleView, context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun opportunityToHighlight() {
        if (!preferences.getBoolean(KEY_USER_HAS_INTERACTED, false) && !view.isFlashing) {
            view.flash()
        }
    }

    fun userHasInteractedWithPuzzles() {
        preferences.edit().putBoolean(KEY_USER_HAS_INTERACTED, true).apply()
    }

    private companion object {
        const val PREFERENCES = "fi.selbenix.editions.crosswords"
        const val KEY_USER_HAS_INTERACTED = "userHasInteractedWithPuzzles"
    }
}
