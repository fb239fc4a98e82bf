package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

/**
 * Notifies [FrontSectionChangeNotifierListener] when the front section changes.
 */
internal class SectionFrontChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(pageId: Int)
    }

    val listeners = mutableListOf<WeakReference<FrontSectionChangeNotifierListener>>()

    /**
     * Add listener to the notifier and ensure it only is added at most once.
     */
    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // Listeners are matched by identity, not equals.
        for (candidate in listeners) {
            if (candidate.get() === listener) return
        }
        listeners += WeakReference(listener)
    }

    var currentPage: Int = 0;

    override fun onPageSelected(position: Int) {
        currentPage = position;
        // Listeners that have been garbage collected are skipped.
        listeners.forEach { it.get()?.onPageSelected(position) }
    }

    /**
     * Remove an existing listener.
     */
    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        for (candidate in listeners) {
            if (candidate.get() === listener) {
                // Removing inside the for-loop is only allowed because the loop breaks straight
                // away.
                listeners.remove(candidate)
                break
            }
        }
    }
}
