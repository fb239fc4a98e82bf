/*
 * Runs the sign-in screen, which shows one configured login view item at a time: sign in, register
 * or forgot password. Each item gets up to six reused text fields, a top row of buttons, and a
 * bottom row that switches to the other items, opens links or starts external authenticators.
 * onCreate loads the LoginViewConfiguration from the user profile, starts on the SIGN_IN item and
 * calls configureViews, which runs again whenever a switch button replaces mCurrentLoginViewItem.
 * Primary actions validate the fields, show the progress view and hand off to
 * LoginViewServiceHelper, whose listener callbacks come back to this class. A successful sign-in
 * or a credentials link starts an entitlement refresh, and the activity finishes with RESULT_OK
 * once that refresh reports success.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import com.talentum.talouselama.R;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the service helper's three listener interfaces and the access-information listener,
 * so every asynchronous result of this screen is delivered back to this instance.
 */
public class LoginActivity extends OrientationControlActivity implements LoginViewServiceHelper.AuthenticationListener,
    LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener, IssueAccessInformationProvider.Listener {

    /**
     * These are custom IME action ids. setActionLabelForField registers them, and
     * getListenerForTextField compares the incoming action id against them. NEXT moves focus to
     * the following field and DONE runs the primary action, so the two values must stay distinct.
     */
    private static final int NEXT = 2524276;
    private static final int DONE = 3473873;
    public static final int REQUEST_SIGN_IN = 1;

    public final @NonNull LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final @NonNull UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;

    /**
     * The provider is not final and is null-checked before each use in onDestroy and
     * refreshEntitlements.
     */
    private @NonNull DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    /**
     * This is the item whose fields and top buttons are on screen. Type-switch buttons replace it,
     * and the attempt methods read their field layout and target url from it.
     */
    private @Nullable LoginViewItem mCurrentLoginViewItem;

    private @Nullable LoginViewServiceHelper mLoginViewServiceHelper;

    // UI references.
    private @Nullable TextView mTitleTextView;

    /**
     * A fixed pool of six edit texts in layout order. Field i of the current item is always shown
     * in and read from mTextFields[i]. An item with more fields than this cannot be validated or
     * read.
     */
    private @Nullable AppCompatEditText[] mTextFields;

    private @Nullable LoginViewConfiguration mLoginViewConfiguration;

    private @Nullable LinearLayout mBottomButtonView;

    private @Nullable LinearLayout mTopButtonView;

    /**
     * Set just before an external authenticator starts its login. The next onActivityResult is
     * forwarded to it, and the field is then cleared.
     */
    private @Nullable Authenticator mExternalAuthenticator;

    private @Nullable View mProgressView;

    private @Nullable View mLoginFormView;

    private @Nullable TextView mProgressTextView;

    private @Nullable View mGenericInformationContainer;

    private @Nullable TextView mGenericInformationTitle;

    private @Nullable TextView mGenericInformation;

    /**
     * Assigned in onCreate before setupActionBar, because the action bar, the buttons and the
     * field tints all take their colors from this profile's UI configuration.
     */
    public @Nullable UserProfile mUserProfile;

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        // Outside preview deployments, the saved state is handed to the restoration helper before
        // the activity does any setup of its own.
        if (!LibraryDeployment.isPreview()) {
            ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);

        // The profile has to exist before setupActionBar runs, since that method reads its color
        // configuration.
        final UserProfile userProfile = UserProfile.newInstance(this);
        mUserProfile = userProfile;

        setupActionBar();
        final LoginViewServiceHelper loginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
            ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);
        mLoginViewServiceHelper = loginViewServiceHelper;

        // Set up the login form.
        mTextFields = new AppCompatEditText[] { findViewById(R.id.m_email), findViewById(R.id.m_password),
            findViewById(R.id.m_field3), findViewById(R.id.m_field4), findViewById(R.id.m_field5),
            findViewById(R.id.m_field6) };

        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);
        mProgressTextView = findViewById(R.id.m_login_progress_text);

        mTitleTextView = findViewById(R.id.m_title);
        mTopButtonView = findViewById(R.id.m_top_buttons);
        mBottomButtonView = findViewById(R.id.m_bottom_buttons);

        mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        mGenericInformationTitle = findViewById(R.id.m_generic_information_title);
        mGenericInformation = findViewById(R.id.m_generic_information);

        // The configuration may be null. In that case no item becomes current, and configureViews
        // only sets the title.
        mLoginViewConfiguration = userProfile.getLoginViewConfiguration(mLocaleContext);
        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        }
        // A view intent carrying a token or credentials can authenticate immediately, without the
        // user filling in the form.
        checkLoginFromExternalURL(getIntent());
        configureViews();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in refreshEntitlements, so access-information updates no
        // longer reach this activity after it is destroyed.
        final @Nullable DistEntitlementsProvider distEntitlementsProvider = mDistEntitlementsProvider;
        if (distEntitlementsProvider != null) {
            distEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }

        super.onDestroy();
    }

    /**
     * Colors the action bar and status bar from the profile's color configuration and enables the
     * up arrow. It throws if the theme provides no support action bar.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);
        getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rebuilds the whole form from the current item. It can run repeatedly because both button
     * containers are cleared and every text field is reset before being reconfigured.
     */
    private void configureViews() {
        final LoginViewItem currentLoginViewItem = mCurrentLoginViewItem;
        setTextForTextView(mTitleTextView, UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, currentLoginViewItem));
        if (currentLoginViewItem != null) {
            configureFields(currentLoginViewItem.fields);
            configureTopButtons(currentLoginViewItem.buttons, currentLoginViewItem.getType());
        }

        final LoginViewConfiguration loginViewConfiguration = mLoginViewConfiguration;
        if (loginViewConfiguration != null) {
            final String genericInformation = loginViewConfiguration.genericInformation;
            if (genericInformation != null && genericInformation.length() > 0) {
                configureGenericInformation(loginViewConfiguration.genericInformationTitle, genericInformation);
            }

            // The bottom row lists every configured item except the one on screen, so switching
            // items moves the previous item into that row.
            configureBottomButtons(getOtherItems(loginViewConfiguration.items, currentLoginViewItem));
        }
    }

    /**
     * Compares by reference, not by type. For example, with items [SIGN_IN, REGISTER,
     * FORGOT_PASSWORD] and REGISTER current, the result is [SIGN_IN, FORGOT_PASSWORD]. A null
     * currentItem keeps every item.
     */
    private static ArrayList<LoginViewItem> getOtherItems(final LoginViewItem[] allItems, final LoginViewItem currentItem) {
        final ArrayList<LoginViewItem> otherItems = new ArrayList<>();
        for (final LoginViewItem item : allItems) {
            if (item != currentItem) {
                otherItems.add(item);
            }
        }

        return otherItems;
    }

    /**
     * A button whose type matches the item on screen performs that item's action. Every other
     * button switches the form to the item of its type.
     */
    private void configureTopButtons(final @NonNull LoginViewItemButton[] buttons, final @NonNull LoginViewItem.Type currentType) {
        mTopButtonView.removeAllViews();
        Button primaryButton = null;
        for (final LoginViewItemButton buttonItem : buttons) {
            // The label is first looked up as a string resource key. If the mapper has no entry,
            // the raw label is shown.
            String translatedTitle = mUiStringMapper.getResourceString(buttonItem.label);
            if (translatedTitle == null) {
                translatedTitle = buttonItem.label;
            }

            if (buttonItem.getType() == currentType) {
                primaryButton = getButton(translatedTitle, getListenerForActionButton(buttonItem.getType()));
            } else {
                final Button button = getButton(translatedTitle, getListenerForTypeButton(buttonItem.getType()));
                mTopButtonView.addView(button);
            }
        }

        // The primary button is added last so that it appears after the secondary actions.
        final Button finalPrimaryButton = primaryButton;
        if (finalPrimaryButton != null) {
            mTopButtonView.addView(finalPrimaryButton);
        }
    }

    /**
     * Every text field is cleared, hidden and stripped of its error first, and only the first
     * fields.length fields are shown again. For example, with two fields, index 0 gets NEXT and
     * moves focus to index 1, index 1 gets DONE, and indices 2 to 5 stay hidden. The loop stops at
     * the first null view.
     */
    private void configureFields(final LoginViewItemField[] fields) {
        for (int i = 0; i < mTextFields.length; i++) {
            final AppCompatEditText textField = mTextFields[i];
            if (textField == null) {
                return;
            }

            textField.setError(null);
            textField.setVisibility(View.GONE);
            textField.setText("");
            if (i < fields.length) {
                final LoginViewItemField field = fields[i];
                boolean lastField = false;
                // The field is last when it is the final configured one. For example, i = 1 with
                // two fields gives i + 1 = 2 ≥ 2.
                if (i + 1 >= fields.length) {
                    lastField = true;
                }

                // The listener captures the item current at configuration time, so DONE acts on
                // the item the field was built for.
                textField.setOnEditorActionListener(getListenerForTextField(lastField, i + 1, mCurrentLoginViewItem));
                textField.setHint(mUiStringMapper.getResourceString(field.label));
                textField.setVisibility(View.VISIBLE);
                // Tints the underline gray while the field is unfocused and in the accent color
                // while it is focused. A negated state attribute matches views that lack that
                // state.
                ColorStateList backgroundColorState = new ColorStateList(
                    new int[][] { { -android.R.attr.state_focused }, { android.R.attr.state_focused } },
                    new int[] { Color.GRAY, mUserProfile.getUIConfiguration().getColorsConfiguration().getColorAccent() });
                textField.setSupportBackgroundTintList(backgroundColorState);

                setInputTypeForField(textField, field);
                setActionLabelForField(textField, lastField);
            }
        }

        // The padding between the fields and the buttons is shown only when the item has at least
        // one field.
        final View separatorView = findViewById(R.id.m_login_buttons_padding_view);
        if (fields.length > 0) {
            separatorView.setVisibility(View.VISIBLE);
        } else {
            separatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the bottom container, one button per item, each optionally preceded by its
     * description. A bold header comes first when the app config lists external authenticators.
     */
    private void configureBottomButtons(final ArrayList<LoginViewItem> items) {

        mBottomButtonView.removeAllViews();

        if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().externalAuthenticators != null) {
            final TextView descriptionLabel = getDescriptionLabel(mLocaleContext.getString(R.string.ui_more_subscriber_options), true);
            mBottomButtonView.addView(descriptionLabel);
        }

        @NonNull View.OnClickListener listener;
        for (final LoginViewItem item : items) {
            // INVALID items get no button, and a warning is logged.
            if (item.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
                continue;
            }

            String title;
            final String externalAuthenticatorIdentifier = item.externalAuthenticator;
            final Button button;
            // An external authenticator identifier takes precedence over the item type. An
            // identifier with no registered authenticator is skipped, so fewer buttons than items
            // can result.
            if (externalAuthenticatorIdentifier != null) {
                final @Nullable Authenticator authenticator = Authenticators.INSTANCE.getAuthenticator(externalAuthenticatorIdentifier);
                if (authenticator == null) {
                    Log.warn("No authenticator found for identifier: " + item.externalAuthenticator);
                    continue;
                }

                listener = view -> startAuthenticatorLogin(authenticator);
                button = getButton(item.title, listener, item.hasCustomButtonColors(), item.getButtonTextColor(), item.getButtonBackgroundColor());
            } else if (item.getType() == LoginViewItem.Type.IN_APP_BROWSER) {
                listener = view -> openWebViewActivity(item.url, item.title);
                button = getButton(item.title, listener);
            } else if (item.getType() == LoginViewItem.Type.EXTERNAL_BROWSER) {
                listener = view -> CommonIntentLauncher.openUrl(item.url, this);
                button = getButton(item.title, listener);
            } else {
                // A resource id of -1 means the item has no bundled string, so its configured
                // title is used instead.
                title = item.getResourceId() == -1 ? item.title : mLocaleContext.getString(item.getResourceId());
                listener = getListenerForTypeButton(item.getType());
                button = getButton(title, listener);
            }

            // The description label is added before the button, so it appears directly above it.
            final String description = item.description;
            if (description != null) {
                final TextView descriptionLabel = getDescriptionLabel(description, false);
                mBottomButtonView.addView(descriptionLabel);
            }

            mBottomButtonView.addView(button);
        }

        // Visibility follows the size of the item list passed in, and that count includes any
        // items skipped above.
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a centered label. A header is bold at 16sp and a description is normal at 14sp. Both
     * use the button horizontal margin on the left, right and bottom, so they line up with the
     * buttons.
     */
    private TextView getDescriptionLabel(final String description, final boolean isHeader) {
        final TextView descriptionLabel = new TextView(this);
        descriptionLabel.setText(description);
        descriptionLabel.setTypeface(Typeface.SANS_SERIF, isHeader ?  Typeface.BOLD : Typeface.NORMAL);
        descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHeader? 16 : 14);
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0,
            (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), (int)getResources().getDimension(R.dimen.m_button_horizontal_margin));
        descriptionLabel.setLayoutParams(params);

        return descriptionLabel;
    }

    /**
     * The title view is made visible only when a title is given. Otherwise it keeps its visibility
     * from the layout.
     */
    private void configureGenericInformation(final String title, final String description) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);
        if (title != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(title);
        }

        mGenericInformation.setText(description);
    }

    /**
     * The web view's result comes back through onActivityResult. There, a RESULT_SIGN_IN_LINK
     * result code means the returned intent carries a sign-in link.
     */
    private void openWebViewActivity(final String url, final String title) {
        Intent intent = WebViewActivity.intent(this, url, title);
        startActivityForResult(intent, 23459);
    }

    /**
     * Uses the default button style with no custom colors. The zero color values are ignored
     * because hasCustomColors is false.
     */
    private Button getButton(final String title,
                             final @NonNull View.OnClickListener listener) {
        return getButton(title, listener, false, 0, 0);
    }

    /**
     * Each button is themed by the profile's color configuration and given weight 1.0. Buttons in
     * the same LinearLayout therefore share its free space evenly along that layout's orientation.
     */
    private Button getButton(final String title, final @NonNull View.OnClickListener listener, final boolean hasCustomColors, final @ColorInt int textColor, final @ColorInt int backgroundColor) {
        final Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));

        final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        final UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        if (hasCustomColors) {
            colorsConfiguration.setButtonStyle(button, uiConfiguration.getButtonStyle(false), textColor, backgroundColor);
        } else {
            colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
        }


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins((int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0,
            (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), (int)getResources().getDimension(R.dimen.m_button_horizontal_margin));
        button.setLayoutParams(params);
        button.setText(title);
        button.setOnClickListener(listener);
        return button;
    }

    private @Nullable View.OnClickListener getListenerForTypeButton(final LoginViewItem.Type type) {
        return getListenerForTypeSwitchButton(type);
    }

    /**
     * The returned listener replaces the current item with the configured item of the given type
     * and rebuilds all views. Field contents are lost because configureFields clears them.
     */
    private @Nullable View.OnClickListener getListenerForTypeSwitchButton(final LoginViewItem.Type type) {
        return view -> {
            Log.debug("Type: " + type);

            final LoginViewConfiguration loginViewConfiguration = mLoginViewConfiguration;
            if (loginViewConfiguration != null) {
                mCurrentLoginViewItem = loginViewConfiguration.getItem(type);
            }

            configureViews();
        };
    }

    /**
     * The returned listener runs the primary action of the given type rather than switching the
     * form.
     */
    private @Nullable View.OnClickListener getListenerForActionButton(final LoginViewItem.Type type) {
        return view -> attemptPrimaryAction(type);
    }

    /**
     * Field names "email" and "username" get an email-address keyboard and "password" gets masked
     * input. Any other name falls back to plain text.
     */
    private static void setInputTypeForField(final AppCompatEditText textField, final LoginViewItemField field) {
        switch (field.name) {
            case "email":
            case "username":
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "password":
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                textField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

    }

    private void setActionLabelForField(final AppCompatEditText textField, final boolean last) {
        if (last) {
            textField.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            textField.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * nextIndex is the position after this field. A non-last field on NEXT focuses
     * mTextFields[nextIndex], or declines when that index is past the pool. The last field runs
     * the item's primary action on DONE, or on IME_NULL, which covers a hardware Enter key.
     * Returning false leaves the event to default handling.
     */
    private @Nullable TextView.OnEditorActionListener getListenerForTextField(final boolean last, final int nextIndex, final LoginViewItem item) {
        return (textView, id, keyEvent) -> {
            if (!last && id == NEXT) {
                if (nextIndex >= mTextFields.length) {
                    return false;
                }

                mTextFields[nextIndex].requestFocus();
                return true;
            } else if (last && (id == DONE || id == EditorInfo.IME_NULL)) {
                attemptPrimaryAction(item.getType());
                return true;
            }

            return false;
        };


    }

    /**
     * Dispatches to the request for the given type. Any other type does nothing.
     */
    private void attemptPrimaryAction(final LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    /**
     * Requests a password reset for the email entered in the form.
     * If a field is empty, the error is presented and no request is made.
     */
    private void attemptForgotPassword() {

        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        // The value is null when the item has no field named "email". Only non-null values are
        // trimmed.
        String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        if (email != null) {
            email = email.trim();
        }
        // performForgotPassword reads the url from the current item, so the item must be set here.
        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performForgotPassword(email, mCurrentLoginViewItem.url);
    }

    /**
     * Attempts to sign in with the credentials entered in the login form.
     * If a field is empty, the error is presented and no actual login
     * attempt is made.
     */
    private void attemptLogin() {

        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        // Username falls back to the email field, so an item with only an email and a password
        // field still signs in. The username is trimmed, and the password is sent exactly as
        // typed.
        String username = getStringFromFieldType("username", mCurrentLoginViewItem);
        final String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        final String password = getStringFromFieldType("password", mCurrentLoginViewItem);
        if (username == null) {
            username = email;
        }

        if (username != null) {
            username = username.trim();
        }

        performLogin(username, password);
    }

    private void attemptRegister() {

        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        // Sends every field value, keyed by field name, to the current item's url.
        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performRegister(getFieldValues(mCurrentLoginViewItem), mCurrentLoginViewItem.url);
    }

    /**
     * A pending external authenticator gets the first claim on any result and is cleared after one
     * delivery. Otherwise only the web view's sign-in-link result code is acted on. The request
     * code is not inspected.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final @Nullable Authenticator externalAuthenticator = mExternalAuthenticator;
        if (externalAuthenticator != null) {
            externalAuthenticator.onActivityResult(requestCode, resultCode, data);
            mExternalAuthenticator = null;
        } else if (resultCode == WebViewActivity.RESULT_SIGN_IN_LINK) {
            if (data != null) {
                checkLoginFromExternalURL(data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out reports a cancelled sign-in to the caller.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the existing instance is handled the same way as one in the launch
        // intent.
        checkLoginFromExternalURL(intent);
    }

    /**
     * Acts only on ACTION_VIEW intents that have data. A "token" parameter wins, and an optional
     * "displayname" is stored with it. Otherwise both "username" and "password" must be present,
     * and they are encoded as basic authorization. For example, ?username=a&password=b stores
     * basic credentials for a:b. Either path then refreshes entitlements.
     */
    private void checkLoginFromExternalURL(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri !=  null) {
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    String displayname = uri.getQueryParameter("displayname");
                    if (displayname != null) {
                        mUserProfile.setUserName(displayname);
                    }
                    mUserProfile.setTokenAuthorization(token);
                    refreshEntitlements();
                } else {
                    String username = uri.getQueryParameter("username");
                    String password = uri.getQueryParameter("password");
                    if (username != null && password != null) {
                        mUserProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
                        refreshEntitlements();
                    }
                }
            }
        }
    }

    /**
     * Checks the item's fields in order and stops at the first empty one, setting its error and
     * focusing it. An empty password gets the incorrect-password message and any other empty field
     * gets the required-field message. It also returns false when the item declares more fields
     * than the pool holds.
     */
    private boolean validateFields(LoginViewItem loginViewItem) {
        int i = 0;
        for (final LoginViewItemField field : loginViewItem.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }

            final AppCompatEditText textField = mTextFields[i];
            textField.setError(null);
            if (TextUtils.isEmpty(textField.getText().toString())) {
                final String error = field.name.equals("password") ?
                    mLocaleContext.getString(R.string.ui_error_incorrect_password) : mLocaleContext.getString(R.string.ui_error_field_required);

                textField.setError(error);
                textField.requestFocus();
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Values are trimmed and keyed by field name, so a later field with a duplicate name
     * overwrites an earlier one. The method returns null when the item has more fields than the
     * pool.
     */
    private HashMap<String, String> getFieldValues(final LoginViewItem loginViewItem) {
        final HashMap<String, String> values = new HashMap<>();

        int i = 0;
        for (final LoginViewItemField field : loginViewItem.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            final String value = mTextFields[i].getText().toString().trim();
            values.put(field.name, value);
            i++;
        }

        return values;
    }

    /**
     * Returns the untrimmed text of the first field with the given name. It returns null when no
     * field matches or when the lookup runs past the pool.
     */
    private String getStringFromFieldType(final String type, final LoginViewItem loginViewItem) {
        int i = 0;
        for (final LoginViewItemField field : loginViewItem.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            final AppCompatEditText textField = mTextFields[i];
            if (field.name.equals(type)) {
                return textField.getText().toString();
            }
            i++;
        }

        return null;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgressView(final boolean show) {
        // Visibility is set both immediately and again when each fade ends. An interrupted or
        // reversed animation then still leaves the final state matching show.
        final int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(animTime).alpha(show ? 0f : 1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Clears any earlier sync message, so a new request starts with empty progress text.
            mProgressTextView.setText("");
        }
        mProgressView.animate().setDuration(animTime).alpha(show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The authenticator is stored before startLogin, so an activity result it triggers is routed
     * back to it. On success its token is exchanged through the service helper. A cancellation
     * without an exception shows no alert.
     */
    private void startAuthenticatorLogin(final Authenticator authenticator) {
        mExternalAuthenticator = authenticator;
        authenticator.startLogin(this, new Authenticator.ResultListener() {
            @Override
            public void onSuccess(String token) {
                Log.debug("");
                performAuthenticationRequest(token, authenticator);
            }

            @Override
            public void onError(boolean isCancelled, Exception error) {
                Log.debug("cancelled: " + isCancelled);
                if (error != null) {
                    Log.warn(error);
                    showExceptionAsAlert(mLocaleContext.getString(R.string.ui_login_failed_try_again), error);
                }
            }
        });
    }

    private void performLogin(final String email, final String password) {
        performAuthenticationRequest(email, password);
    }

    /**
     * Shows progress first. The helper reports back through onAuthenticationFinished.
     */
    public void performAuthenticationRequest(final String username, final String password) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(username, password, mUserProfile, this);
    }

    private void performAuthenticationRequest(final @NonNull String token, final @NonNull Authenticator authenticator) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(token, authenticator, mUserProfile, this);
    }

    /**
     * On success, preview deployments finish at once, and all others refresh entitlements before
     * finishing. On failure, a known server error code from the JSON is preferred. Otherwise
     * UNAUTHORIZED maps to the incorrect-password message and any other failure to the
     * connection-error message.
     */
    @Override
    public void onAuthenticationFinished(final @Nullable AuthenticationResult authenticationResult) {
        if (authenticationResult.resultType == AuthenticationResult.ResultType.SUCCESS) {
            if (LibraryDeployment.isPreview()) {
                showProgressView(false);
                finishWithOkResult();
            } else {
                refreshEntitlements();
            }
        } else {
            showProgressView(false);
            String errorString = getErrorMessageFromJson(authenticationResult.errorJson);
            if (errorString == null) {
                if (authenticationResult.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                    errorString = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    errorString = mLocaleContext.getString(R.string.ui_error_connection_error);
                }
            }

            showExceptionAsAlert(errorString, null);
        }
    }

    /**
     * Keeps the progress view up with a sync message, registers for updates, then forces a refresh
     * regardless of expiry. The outcome arrives in the access-information callbacks, which call
     * onSyncCompleted.
     */
    private void refreshEntitlements() {
        showProgressView(true);
        mProgressTextView.setText(mLocaleContext.getString(R.string.ui_login_issue_sync));
        final @Nullable DistEntitlementsProvider distEntitlementsProvider = mDistEntitlementsProvider;
        if (distEntitlementsProvider != null) {
            distEntitlementsProvider.addAccessInformationUpdatesListener(this);
            distEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        }
    }

    private void onSyncCompleted(final boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
        }
    }

    /**
     * Maps only two server error codes to localized text. Any other code gives null. Malformed
     * JSON or a missing "error" key throws JSONException, which is logged, and null is returned.
     * For example, {"error":"E_INVALID_CREDENTIALS"} gives the incorrect-password string.
     */
    private String getErrorMessageFromJson(final @Nullable String json) {
        String errorMessage = null;

        try {
            if (json != null) {
                final JSONObject jsonObject;
                jsonObject = new JSONObject(json);
                final String error = jsonObject.getString("error");
                if ("external_user_not_found".equals(error)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(error)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            }
        } catch (final JSONException e) {
            Log.warn(e);
        }

        return errorMessage;
    }

    @Override
    public void onRegistrationFinished(final @Nullable RegistrationResponse registrationResult) {
        showProgressView(false);

        if (registrationResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (registrationResult.isSuccess()) {
            // If registration was successful we can login automatically
            final String credentialsEncoded = NetworkUtils.encodeBasicAuthorization(registrationResult.getUsername(), registrationResult.getPassword());
            mUserProfile.setBasicAuthorization(credentialsEncoded);
            finishWithOkResult();

        } else {
            final String errorString = registrationResult.getError();
            showExceptionAsAlert(errorString, null);

        }
    }

    @Override
    public void onForgotPasswordFinished(final @Nullable ForgotPasswordResponse forgotPasswordResult) {
        showProgressView(false);

        if (forgotPasswordResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (forgotPasswordResult.isSuccess()) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_forgot_email_success), null);
        } else {
            final String errorString = forgotPasswordResult.getError();
            showExceptionAsAlert(errorString, null);
        }
    }

    /**
     * The message becomes the dialog title. When an exception with a localized message is given,
     * that message, prefixed by the error-code label, becomes the body. A failure while showing
     * the dialog is logged instead of propagated.
     */
    public void showExceptionAsAlert(final String message, final Exception e) {
        String errorDetails = null;
        if (e != null) {
            final String localizedMessage = e.getLocalizedMessage();
            if (localizedMessage != null) {
                errorDetails = mLocaleContext.getString(R.string.ui_error_code) + ": " + localizedMessage;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setMessage(errorDetails);
        builder.setCancelable(true);

        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);

        try {
            builder.create().show();
        } catch (final Exception dialogError) {
            Log.error(dialogError);
        }
    }

    private void performRegister(final HashMap<String, String> values, final String url) {
        showProgressView(true);

        mLoginViewServiceHelper.performRegisterUserRequest(values, url, this);
    }

    private void performForgotPassword(final String email, final String url) {
        showProgressView(true);

        mLoginViewServiceHelper.performForgotPasswordRequest(email, url, this);
    }

    /**
     * Returns the launching intent as result data together with RESULT_OK.
     */
    public void finishWithOkResult() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * A completed access-information update counts as a successful sync, which finishes the
     * activity.
     */
    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(final @NonNull IssueAccessInformationProvider issueAccessInformationProvider) {
        onSyncCompleted(true);
    }

    /**
     * A failed update hides the progress view and shows a connection error, leaving the form
     * usable again.
     */
    @Override
    public void issueAccessInformationUpdateDidFailWithError(final @NonNull IssueAccessInformationProvider issueAccessInformationProvider, final @NonNull Exception e) {
        onSyncCompleted(false);
    }

    /**
     * Null or empty text hides the view. Otherwise the text is set and the view is shown.
     */
    private static void setTextForTextView(final TextView textView, final String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
