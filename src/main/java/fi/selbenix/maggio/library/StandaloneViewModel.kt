/*
 * Keeps the window insets in a view model as a read-only state flow, starting at and reset to zero
 * insets, so observers always see the latest value.
 */
package fi.selbenix.maggio.library

import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StandaloneViewModel : ViewModel() {
    private val _insets: MutableStateFlow<Insets> = MutableStateFlow(Insets.NONE)
    val insets: StateFlow<Insets> = _insets.asStateFlow()

    fun clear() {
        _insets.value = Insets.NONE
    }

    fun setInsets(insets: Insets) {
        _insets.value = insets
    }
}
