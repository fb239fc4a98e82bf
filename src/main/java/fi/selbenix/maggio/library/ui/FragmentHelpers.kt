package fi.selbenix.maggio.library.ui

import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.StandaloneViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

const val KEY_TAB_GROUP_ID = "tab_group_id"

/**
 * Applies [block] when [StandaloneViewModel.insets] change.
 *
 * ```
 * applyEdgeToEdgeInsets {
 *   binding.root.updatePadding(top = it.top, bottom = it.bottom)
 * }
 * ```
 */
internal fun Fragment.applyEdgeToEdgeInsets(block: suspend (Insets) -> Unit) {
    // The view model is scoped to the activity, so every fragment using this sees the same insets.
    val viewModel by activityViewModels<StandaloneViewModel>()
    // Collection stops when the fragment's view is destroyed. This must be called once the view
    // exists, because viewLifecycleOwner throws before that.
    viewModel.insets
        .onEach(block)
        .launchIn(viewLifecycleOwner.lifecycleScope)
}

/**
 * Applies [block] when [StandaloneViewModel.insets] change.
 *
 * The block also receives whether the fragment is shown with a bottom tab bar,
 * i.e. it belongs to a tab group other than the library.
 */
internal fun Fragment.applyEdgeToEdgeInsetsConsideringBottomTabBar(
    block: suspend (Insets, hasBottomTabBar: Boolean) -> Unit,
) {
    // Missing arguments or a missing key count as no tab group, so no bottom tab bar.
    val group = arguments?.getString(KEY_TAB_GROUP_ID)
    val hasBottomTabBar = group != null && group != "_richie_library_"

    val viewModel by activityViewModels<StandaloneViewModel>()
    viewModel.insets
        .onEach { block(it, hasBottomTabBar) }
        .launchIn(viewLifecycleOwner.lifecycleScope)
}
