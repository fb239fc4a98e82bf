/*
 * Shows the purchase options for a product and runs purchase, restore and sign-in from them.
 * onCreate reads product IDs, cover data and texts from the launching Intent, then builds a
 * ViewModel with this activity as its Events listener and hands it to a PurchaseManager. The view
 * model calls back into this class: onInitialLayout builds the cover, the texts and the buttons,
 * onBusy swaps the content for a busy overlay, and the error callbacks show an alert or toast and
 * log analytics. onPurchase and onRestore return the purchase details to the caller and close.
 * Button clicks call back into the PurchaseManager, and onActivityResult passes billing results to
 * it, so every callback depends on the fields that onCreate sets.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.talentum.talouselama.R;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.ui.ScaledImageUrlProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {
    /**
     * Boolean extra read in onCreate and passed to the ViewModel; it defaults to false when
     * absent.
     */
    public static final String KEY_DISPLAY_LOGIN = "display_login";
    /**
     * Result extras written by finish(String, int): the purchase info string and whether it came
     * from a purchase or a restore.
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    /**
     * onPurchase and onRestore pass the literals 0 and 1, which match these two constants.
     */
    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;
    public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;
    /**
     * Applied in onInitialLayout to the cover title, in scale-independent pixels.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;
    private FrameLayout mBusyView;
    /**
     * Read from the Intent in onCreate; onInitialLayout uses its width and height without a null
     * check.
     */
    private IntSize mCoverSize;
    private String mCoverURL;
    private TextView mDescriptionTextView;
    private PurchaseManager mPurchaseManager;
    private LinearLayout mPurchasesButtonsContainer;
    private TextView mPurchasesDescriptionTextView;
    private UserProfile mUserProfile;
    /**
     * Taken once when the activity object is constructed and used for every localized string on
     * this screen.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * These four views stay null until onCreate finds them in the inflated layout.
     */
    private View mContainerView = null;
    private View mIssueView = null;
    private View mSignInCardView = null;
    private View mPurchasesCardView = null;

    /**
     * A button whose view model has no product still shows its title, but clicking it neither
     * starts a purchase nor logs an event.
     */
    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonViewModel.getProduct() != null) {
                    ProductDetailActivity.this.mPurchaseManager.purchase(buttonViewModel.getProduct());
                    LibraryAnalytics.INSTANCE.write(Event.create("IAP Purchase Began"));
                }
            }
        });
    }

    /**
     * Builds a themed, full-width button with side and top margins and inserts it into the
     * purchases container; both purchase and restore buttons are made here.
     */
    private Button addPurchasesButton() {
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_vertical_spacing), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        // Styling comes from the user profile's colour configuration rather than the theme alone,
        // so buttons match the sign-in button styled the same way.
        this.mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, this.mUserProfile.getUIConfiguration().getButtonStyle(false));
        // Insert before the last child of the container
        LinearLayout buttonsContainer = this.mPurchasesButtonsContainer;
        // Inserting at childCount - 1 keeps whatever view is last in the layout at the end, so
        // buttons appear in the order added; on an empty container the index is -1, which
        // ViewGroup treats as "append".
        buttonsContainer.addView(button, buttonsContainer.getChildCount() - 1);
        return button;
    }

    private void addRestoreButton(ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restore click has no product check; it always asks the manager to restore
                // and logs the start.
                ProductDetailActivity.this.mPurchaseManager.restoreForDist();
                LibraryAnalytics.INSTANCE.write(Event.create("Restore Began"));
            }
        });
    }

    /**
     * Safe to call repeatedly: it only makes the card visible and sets the same localized title.
     */
    private void configurePurchasesView() {
        this.mPurchasesCardView.setVisibility(View.VISIBLE);
        ((TextView) this.mPurchasesCardView.findViewById(R.id.purchases_title)).setText(this.mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    private void configureSignInView(ButtonViewModel buttonViewModel) {
        this.mSignInCardView.setVisibility(View.VISIBLE);
        ((TextView) this.mSignInCardView.findViewById(R.id.sign_in_title)).setText(UiStringHelper.getSignInTitle(this.mLocaleContext, this.mUserProfile));
        Button button = this.mSignInCardView.findViewById(R.id.sign_in_button);
        button.setText(buttonViewModel.getTitle());
        this.mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, this.mUserProfile.getUIConfiguration().getButtonStyle(false));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductDetailActivity.this.startSignIn();
            }
        });
    }

    /**
     * Each text extra that the Intent lacks reaches the StringProvider as null.
     */
    private StringProvider createStringProvider() {
        return new StringProvider(this.mLocaleContext, getIntent().getStringExtra("description"), getIntent().getStringExtra("purchases_description"), getIntent().getStringExtra("product_name"), getIntent().getStringExtra("name"), this.mUserProfile.getProductsType());
    }

    private static void disableTouchesInView(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Reuses the launching Intent as the result, adding the details and the PURCHASE_TYPE_* value,
     * then closes.
     */
    private void finish(String purchaseInfo, int purchaseType) {
        Log.debug(purchaseInfo);
        Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, purchaseInfo);
        intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
        // -1 is Activity.RESULT_OK.
        setResult(-1, intent);
        finish();
    }

    /**
     * Reasons other than PURCHASE and RESTORE log nothing.
     */
    private static void logErrorEvent(ViewModel.FailureReason failureReason) {
        if (failureReason == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Purchase Failed"));
        } else if (failureReason == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Restore Failed"));
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // A neutral button with a null listener just dismisses the dialog.
        builder.setNeutralButton(this.mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        builder.create().show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards the Intent's data URI together with a keep_current_page flag, so the sign-in screen
     * can return to this content.
     */
    private void startSignIn() {
        Uri data = getIntent().getData();
        Bundle bundle = new Bundle();
        bundle.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, data, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK (-1) passes the returned data on as this activity's own
        // result and closes; any other result for code 1 is ignored. Code 5124 with
        // RESULT_CANCELED (0) logs a cancellation, other results with data go to the
        // PurchaseManager, and null data is dropped. All other codes go to the superclass.
        if (requestCode != 1) {
            if (requestCode != 5124) {
                super.onActivityResult(requestCode, resultCode, data);
            } else if (resultCode == 0) {
                LibraryAnalytics.INSTANCE.write(Event.create("Purchase Cancelled"));
            } else if (data != null) {
                this.mPurchaseManager.processPurchaseForDist(resultCode, data);
            }
        } else if (resultCode == -1) {
            setResult(-1, data);
            finish();
        }
    }

    @Override
    public void onAlert(ViewModel.FailureReason failureReason, String errorMessage) {
        showAlert(errorMessage);
        logErrorEvent(failureReason);
    }

    @Override
    public void onBusy(boolean isBusy) {
        // Container and busy view are always opposite.
        this.mContainerView.setVisibility(isBusy ? View.GONE : View.VISIBLE);
        this.mBusyView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Runs before super.onCreate; if the activity is finishing afterwards, onCreate returns
        // with every view and manager field still null.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, bundle);
        super.onCreate(bundle);
        if (isFinishing()) {
            return;
        }
        setTitle(this.mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);
        this.mUserProfile = UserProfile.newInstance(this);
        this.mContainerView = findViewById(R.id.container_view);
        this.mDescriptionTextView = findViewById(R.id.m_view_detail_description_text);
        this.mPurchasesDescriptionTextView = findViewById(R.id.m_view_detail_purchases_description_text);
        FrameLayout frameLayout = findViewById(R.id.m_view_detail_busy_view);
        this.mBusyView = frameLayout;
        // The overlay swallows touches from the start, although onBusy controls when it is shown.
        disableTouchesInView(frameLayout);
        this.mSignInCardView = findViewById(R.id.sign_in_card_view);
        this.mPurchasesCardView = findViewById(R.id.purchases_card_view);
        this.mPurchasesButtonsContainer = findViewById(R.id.purchases_layout);
        this.mIssueView = findViewById(R.id.m_issue_view);
        // The three product extras may be null; they are passed to the PurchaseManager unchecked.
        boolean displayLogin = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        String stringExtra = getIntent().getStringExtra("single_product_id");
        String stringExtra2 = getIntent().getStringExtra("bundle_product");
        String[] stringArrayExtra = getIntent().getStringArrayExtra("subscription_product_ids");
        this.mCoverURL = getIntent().getStringExtra("cover_image_url");
        this.mCoverSize = getIntent().getParcelableExtra("cover_image_size");
        StringProvider stringProvider = createStringProvider();
        // The view model must exist before the manager, which receives it and reports through it
        // to this activity's Events methods.
        ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
        this.mPurchaseManager = new PurchaseManager(this, stringExtra, stringExtra2, stringArrayExtra, viewModel);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            // Without an action bar the colour configuration cannot style it, so setup fails
            // loudly here.
            throw new IllegalStateException("Could not get action bar.");
        }
        ColorConfiguration colorsConfiguration = this.mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(supportActionBar);
        getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Displayed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate may have returned early before the purchase manager was created
        if (this.mPurchaseManager != null) {
            this.mPurchaseManager.dispose(this);
        }
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Dismissed"));
    }

    @Override
    public void onFatalError(ViewModel.FailureReason failureReason, String errorMessage) {
        showToast(errorMessage);
        logErrorEvent(failureReason);
        // Unlike a non-fatal error, this closes the screen without setting a result.
        finish();
    }

    @Override
    public void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttons) {
        ImageView imageView = this.mIssueView.findViewById(R.id.m_image);
        // Scales the cover to the issue view's width, for example a 300 px wide view with a
        // 600x800 cover gives scale 0.5 and a 300x400 request; with a 1200 px view the scale is 2,
        // so the original 600x800 is kept.
        float scale = (float) this.mIssueView.getWidth() / this.mCoverSize.width;
        IntSize imageSize = this.mCoverSize;
        // Only scale the cover down, never up
        if (!(scale >= 1.0f)) {
            imageSize = new IntSize((int) (imageSize.width * scale), (int) (this.mCoverSize.height * scale));
        }
        // The URL is built for the computed size in FIT mode with a scale factor of 1.
        ImageLoading.loadImageWithPlaceholders(ScaledImageUrlProvider.INSTANCE.scaledImageUrl(this.mCoverURL, imageSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT, null, null), imageView);
        TextView textView = this.mIssueView.findViewById(R.id.m_name);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_vertical_spacing), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        // Each of the three texts is shown only when non-null, otherwise its view is removed from
        // the layout.
        if (title != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
        } else {
            textView.setVisibility(View.GONE);
        }
        if (description != null) {
            this.mDescriptionTextView.setVisibility(View.VISIBLE);
            this.mDescriptionTextView.setText(description);
        } else {
            this.mDescriptionTextView.setVisibility(View.GONE);
        }
        if (purchasesDescription != null) {
            this.mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            this.mPurchasesDescriptionTextView.setText(purchasesDescription);
        } else {
            this.mPurchasesDescriptionTextView.setVisibility(View.GONE);
        }
        Iterator<ButtonViewModel> iterator = buttons.iterator();
        while (iterator.hasNext()) {
            ButtonViewModel buttonViewModel = iterator.next();
            int type = buttonViewModel.getType();
            // Sign-in fills the sign-in card and restore adds a restore button. Single purchases and
            // subscriptions both add purchase buttons, and any other type is skipped.
            // configurePurchasesView may run once per button; it only shows the card and sets its title.
            if (type != ButtonViewModel.TYPE_SIGN_IN) {
                if (type != ButtonViewModel.TYPE_RESTORE) {
                    if (type != ButtonViewModel.TYPE_SINGLE_PURCHASE) {
                        if (type == ButtonViewModel.TYPE_SUBSCRIPTION) {
                            configurePurchasesView();
                            addPurchaseButton(buttonViewModel);
                        }
                    } else {
                        configurePurchasesView();
                        addPurchaseButton(buttonViewModel);
                    }
                } else {
                    configurePurchasesView();
                    addRestoreButton(buttonViewModel);
                }
            } else {
                // Sign-in does not open the purchases card, so that card stays hidden when no
                // other button types arrive.
                configureSignInView(buttonViewModel);
            }
        }
    }

    @Override
    public void onNonFatalError(ViewModel.FailureReason failureReason, String errorMessage) {
        // The screen stays open; only a long toast and an analytics event follow.
        showToast(errorMessage);
        logErrorEvent(failureReason);
    }

    @Override
    public void onPurchase(String purchaseInfo) {
        // finish only schedules closing, so the success event below is still written.
        finish(purchaseInfo, 0);
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Successful"));
    }

    @Override
    public void onRestore(String purchaseInfo) {
        finish(purchaseInfo, 1);
        LibraryAnalytics.INSTANCE.write(Event.create("Restore Completed"));
    }

    /**
     * Source-only marker for the PURCHASE_TYPE_* values; it lists no allowed values and is not
     * kept in class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {
    }
}
