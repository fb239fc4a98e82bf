package fi.selbenix.maggio.library.billing

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.talentum.talouselama.R
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.ScreensTestLaunch
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.stubs.FileServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProductDetailActivityTest {
    /**
     * Set in setUp before each test and closed in tearDown.
     */
    private lateinit var server: FileServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = ScreensTestLaunch.start("""{"server_name": "acme", "products_type": 1}""")
    }

    @After
    fun tearDown() {
        // Payment acceptance lives in StoreStandIn, outside the test instance, so it is reset
        // after each test.
        StoreStandIn.setPaymentsAccepted(false)
        server.close()
    }

    private fun start(): ProductDetailActivity {
        // The extras name the products, the cover size and the name parts that the screen shows;
        // KEY_DISPLAY_LOGIN asks for the sign-in card.
        val intent = Intent(app, ProductDetailActivity::class.java)
            .putExtra(ProductDetailActivity.KEY_DISPLAY_LOGIN, true)
            .putExtra("single_product_id", "issue_single")
            .putExtra("subscription_product_ids", arrayOf("subscription_month"))
            .putExtra("cover_image_size", IntSize(600, 900))
            .putExtra("product_name", "Acme Weekly")
            .putExtra("name", "12/2026")
        val activity = Robolectric.buildActivity(ProductDetailActivity::class.java, intent).setup().get()
        // The screen counts as ready only once its container is visible.
        ScreensTestLaunch.waitFor { activity.findViewById<View>(R.id.container_view)!!.visibility == View.VISIBLE }
        return activity
    }

    private fun ProductDetailActivity.purchaseButtons(): List<Button> {
        val layout = findViewById<LinearLayout>(R.id.purchases_layout)!!
        // Only Button children count, in layout order, so index 0 is the single issue, 1 the
        // subscription and 2 restore.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Button>()
    }

    @Test
    fun showsOneButtonForEachProductAndRestore() {
        val activity = start()
        assertEquals("Acme Weekly 12/2026", activity.findViewById<android.widget.TextView>(R.id.m_name)!!.text.toString())
        assertEquals(listOf(app.getString(R.string.ui_iap_buy_single_magazine, "4.99 €"), app.getString(R.string.ui_iap_buy_subscription, "Monthly subscription", "9.99 €"),
            app.getString(R.string.ui_restore_button_title)), activity.purchaseButtons().map { it.text.toString() })
    }

    @Test
    fun unpaidPurchaseAndEmptyRestoreEndInErrors() {
        val activity = start()
        // Payments are not accepted by default, so buying the single issue ends in the processing
        // error.
        activity.purchaseButtons()[0].performClick()
        assertEquals(app.getString(R.string.ui_detail_error_processing), ScreensTestLaunch.alertMessage())
        activity.purchaseButtons()[2].performClick()
        // The processing alert is still the latest, so the wait is for a different message before
        // reading it.
        ScreensTestLaunch.waitFor { ScreensTestLaunch.alertMessage() != app.getString(R.string.ui_detail_error_processing) }
        assertEquals(app.getString(R.string.ui_detail_error_restore), ScreensTestLaunch.alertMessage())
        // Neither error closes the screen.
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun paidPurchaseReturnsItsRecord() {
        StoreStandIn.setPaymentsAccepted(true)
        val activity = start()
        // Index 1 is the subscription, so its product id comes back in the purchase details.
        activity.purchaseButtons()[1].performClick()
        // A completed purchase finishes the activity with its result set.
        ScreensTestLaunch.waitFor { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(ProductDetailActivity.PURCHASE_TYPE_PURCHASE, result.getIntExtra(ProductDetailActivity.KEY_PURCHASE_TYPE, -1))
        assertEquals("subscription_month", JSONObject(result.getStringExtra(ProductDetailActivity.KEY_PURCHASE_DETAILS)!!).getString("productId"))
    }

    @Test
    fun signInCardStartsSignIn() {
        val activity = start()
        activity.findViewById<Button>(R.id.sign_in_button)!!.performClick()
        // Sign-in is started for a result, with the request code and the keep_current_page extra
        // checked below.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        assertEquals(LoginActivity.REQUEST_SIGN_IN, started.requestCode)
        assertEquals(true, started.intent.getBooleanExtra("keep_current_page", false))
    }
}
