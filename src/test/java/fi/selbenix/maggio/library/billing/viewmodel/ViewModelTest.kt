/*
 * Unit tests drive ViewModel through its Events callback. The anonymous listener turns each
 * callback into a text line in events, and its onInitialLayout stores the latest button list in
 * buttons. Each test builds ViewModel instances with viewModel(), feeds them products or purchase
 * outcomes, and compares the recorded buttons or event lines with the expected ones in order.
 */
package fi.selbenix.maggio.library.billing.viewmodel

import com.talentum.talouselama.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Overwritten by every onInitialLayout, so after two viewModel calls it holds the layout of
     * the latest one.
     */
    private var buttons: List<ButtonViewModel> = emptyList()

    /**
     * The StringProvider gets "12" and the book product type; the second test expects that "12"
     * back as the layout title.
     */
    private fun viewModel(displayLogin: Boolean) = ViewModel(
        StringProvider(LocaleContext(app), null, null, null, "12", StringProvider.PRODUCT_TYPE_BOOK), displayLogin,
        object : ViewModel.Events {
            override fun onInitialLayout(title: String?, description: String?, purchasesDescription: String?, buttons: List<ButtonViewModel>) {
                this@ViewModelTest.buttons = buttons
                events += "layout $title"
            }
            override fun onBusy(isBusy: Boolean) {}
            override fun onAlert(failureReason: ViewModel.FailureReason, errorMessage: String) { events += "alert $failureReason $errorMessage" }
            override fun onNonFatalError(failureReason: ViewModel.FailureReason, errorMessage: String) { events += "nonfatal $failureReason $errorMessage" }
            override fun onFatalError(failureReason: ViewModel.FailureReason, errorMessage: String) { events += "fatal $failureReason $errorMessage" }
            override fun onPurchase(purchaseInfo: String) { events += "purchase $purchaseInfo" }
            override fun onRestore(purchaseInfo: String) { events += "restore $purchaseInfo" }
        })

    private val bundle = InAppBillingProduct("b", "Pack", "4.99", true)
    private val subscription = InAppBillingProduct("s", "Monthly", "9.99", false)

    @Test
    fun buttonsComeInOrderWithRestoreOnlyWhenSomethingCanBeBought() {
        viewModel(true).productsUpdated(null, bundle, listOf(subscription), null)
        // Expected order: sign-in (type 0), the bundle (type 2), each subscription (type 3), then
        // restore (type 1) last; product titles join name and price with a space.
        assertEquals(listOf(0 to "Sign in", 2 to "Pack 4.99", 3 to "Monthly 9.99", 1 to app.getString(R.string.ui_restore_button_title)),
            buttons.map { it.type to it.title })
        // With no bundle and no subscriptions only the sign-in button remains, and restore is left
        // out.
        viewModel(true).productsUpdated(null, null, emptyList(), null)
        assertEquals(listOf(ButtonViewModel.TYPE_SIGN_IN), buttons.map { it.type })
    }

    @Test
    fun failedUpdateIsFatalOnlyWithNothingToShow() {
        // A failure while a subscription is still listed reports a non-fatal error and still lays
        // out the screen; with nothing listed the failure is fatal and no layout line is recorded.
        viewModel(false).productsUpdated(null, null, listOf(subscription), ViewModel.FailureReason.SINGLE_PRODUCT_UPDATE)
        viewModel(false).productsUpdated(null, null, emptyList(), ViewModel.FailureReason.SUBSCRIPTION_PRODUCTS_UPDATE)
        assertEquals(listOf("nonfatal SINGLE_PRODUCT_UPDATE " + app.getString(R.string.ui_detail_error_single_update), "layout 12",
            "fatal SUBSCRIPTION_PRODUCTS_UPDATE " + app.getString(R.string.ui_detail_error_subscription_products)), events)
    }

    @Test
    fun purchaseAndRestoreOutcomes() {
        val viewModel = viewModel(false)
        // false and true pick different messages, the purchase error and the processing error,
        // both sent as PURCHASE alerts.
        viewModel.purchaseFailed(false)
        viewModel.purchaseFailed(true)
        // An empty restore list gives a RESTORE alert; a non-empty one is passed to onRestore in
        // the list's toString form.
        viewModel.restored(emptyList())
        viewModel.restored(listOf("""{"productId":"s"}"""))
        assertEquals(listOf("alert PURCHASE " + app.getString(R.string.ui_detail_error_purchase),
            "alert PURCHASE " + app.getString(R.string.ui_detail_error_processing),
            "alert RESTORE " + app.getString(R.string.ui_detail_error_restore), """restore [{"productId":"s"}]"""), events)
    }
}
