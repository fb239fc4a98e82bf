/*
 * Shows the latest catalog issue as a cover view, a title, a description, an optional no-access
 * label and a column of buttons, all sized and placed by hand. setIssue fills the texts and hands
 * the issue to the interactor, which answers through onViewModelUpdate with the label text and the
 * button models. onMeasure picks the layout type from the width, works out the cover size and the
 * total height, and measures the cover and, in the compact type, the description. onLayout relies
 * on those results to place children and loads the cover image. Until an issue is set, nothing is
 * sized or placed.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.appcompat.view.ContextThemeWrapper;

import com.talentum.talouselama.R;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Lint flags custom views without the (Context, AttributeSet) constructor used by XML inflation;
 * every constructor here also needs an interactor, so the view is built in code.
 */
@SuppressLint("ViewConstructor")
public class LatestIssueView extends FrameLayout implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {

    private Context mContext;
    /**
     * Buttons currently added as children, in view-model order; createButtons replaces them and
     * both layouts stack them in this order.
     */
    private List<Button> mButtons;
    private final ColorConfiguration mColorConfiguration;
    private UserProfile mUserProfile;
    private final LatestIssueViewInteractor mInteractor;
    private TextView mTitle;
    private TextView mNoIssueAccessLabel;

    // Images
    private View mIssueView;
    /**
     * Cover size written by onMeasure for the chosen layout type; onLayout places mIssueView with
     * it and passes it to the image loader.
     */
    private IntSize mCoverSize;

    /**
     * Cover sizes fitted to portrait and to landscape display bounds; mMaxCoverSize is set to
     * whichever is wider and goes to the image loader.
     */
    private IntSize mPortraitCoverSize;
    private IntSize mLandscapeCoverSize;
    private IntSize mMaxCoverSize;

    private CatalogEntry mIssue;
    private TextView mIssueDescription;
    /**
     * Issue whose cover load was last started; onLayout compares it with mIssue to avoid reloading
     * on unchanged layouts.
     */
    private CatalogEntry mLastLayoutIssue;

    /**
     * Set in every onMeasure with an issue and read by onLayout, so a layout pass uses the type of
     * the latest measure.
     */
    private @LayoutType int mLayoutType;

    /**
     * True subtracts the margin on both sides of the compact cover and description width, false on
     * one side only; read at the next measure and layout.
     */
    private boolean mUseInternalPaddingInPortraitMode = true;
    
    // Button
    private final int BUTTONS_VERTICAL_SPACING_DP = 8;
    private final int BUTTON_HEIGHT_DP = 48;
    private final int MAX_BUTTON_WIDTH_DP = 320;
    private final int BUTTON_PADDING_DP = 21;
    private final int BUTTON_MARGIN_DP = 14;

    /**
     * Only these two values are ever produced by calculateLayoutType.
     */
    private static final int WIDE = 0;
    private static final int PORTRAIT_COMPACT = 1;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value={WIDE, PORTRAIT_COMPACT})
    public @interface LayoutType {}

    // Portrait compact
    private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;
    
    // Wide
    private final int WIDE_TITLE_TEXT_SIZE_SP = 24;

    private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    public LatestIssueView(Context context, LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    /**
     * Registers this view as the interactor's listener, so button and label data arrive through
     * onViewModelUpdate.
     */
    public LatestIssueView(Context context, LatestIssueViewInteractor interactor, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mInteractor = interactor;
        interactor.setViewModelListener(this);
        mUserProfile = UserProfile.newInstance(context);
        mColorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        // Inflated unattached and added as a child in setupSubviews.
        mIssueView = LayoutInflater.from(mContext).inflate(R.layout.m_issue_view, this, false);
        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);
        mNoIssueAccessLabel = new TextView(mContext);
        // The label's size is fixed here; the layouts never change it, unlike the title and
        // description sizes.
        mNoIssueAccessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mNoIssueAccessLabel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mButtons = new ArrayList<>();
        setBackgroundColor(mColorConfiguration.getLatestIssueBackground());

        // Needs every child view created above, since it adds them and sets their listeners.
        setupSubviews();
    }
    
    /**
     * The issue must be non-null, as setIssueData reads its name and description straight away.
     */
    public void setIssue(CatalogEntry issue) {
        mIssue = issue;

        setIssueData();

        mInteractor.setIssue(issue);

        // A new issue can change the cover size and text heights, so measure and layout run again.
        requestLayout();
    }
    
    /**
     * Only stored; it takes effect at the next measure and layout pass, which this setter doesn't
     * request.
     */
    public void setUseInternalPaddingInPortraitMode(boolean useInternalPaddingInPortraitMode) {
        mUseInternalPaddingInPortraitMode = useInternalPaddingInPortraitMode;
    }

    // Limits the text view to as many whole lines as fit its laid out height, once.
    private void addObserverForSettingMaxLines(final TextView target) {
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Integer division drops a line that only partly fits: a 230 px high view with 48
                // px lines gets 4 lines (4.79 rounded down).
                int maxLines = target.getHeight() / target.getLineHeight();
                target.setMaxLines(maxLines);
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Margin in pixels plus the button stroke width, the same sum the layout and measure code
     * compute inline.
     */
    private static int buttonInnerMargin(Context context, int marginDp) {
        return ((int) Helpers.convertDpToPixels(context, marginDp)
                + (int) context.getResources().getDimension(R.dimen.m_button_stroke_width));
    }

    private int calculateLayoutType(int measuredWidth, int measuredHeight) {
        // Width in dp, truncated: 1080 px at 2.625 density is 411 dp and gives PORTRAIT_COMPACT,
        // 1600 px at 2.0 is 800 dp and gives WIDE.
        int widthDp = (int) (measuredWidth / getContext().getResources().getDisplayMetrics().density);

        if (widthDp <= 600) {
            return PORTRAIT_COMPACT;
        } else {
            return WIDE;
        }
    }

    /**
     * Old buttons are removed from the view and the list first, so repeated updates don't stack
     * duplicate buttons.
     */
    private void createButtons(List<LatestIssueButtonViewModel> buttonViewModels) {
        for (Button button : mButtons) {
            removeView(button);
        }
        mButtons.clear();

        UiConfiguration ui = mUserProfile.getUIConfiguration();
        for (LatestIssueButtonViewModel viewModel : buttonViewModels) {
            Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
            // Type 1 gets the special style; every other type gets the normal one.
            if (viewModel.buttonType != 1) {
                mColorConfiguration.setButtonStyleNormal(button, ui.getButtonStyle(false));
            } else {
                mColorConfiguration.setButtonSpecialStyle(button, ui.getButtonStyle(true));
            }
            button.setText(viewModel.title);
            button.setOnClickListener(viewModel.action);

            addView(button);
            mButtons.add(button);
        }
    }

    /**
     * Text height wrapped at the width less both inner margins, plus those margins: width 640 and
     * margin 36 wrap at 568, and a 50 px text gives 122.
     */
    private static int getButtonHeight(int targetWidth, int innerMargin, Button button) {
        String buttonTitle = button.getText().toString();
        int padding = 2 * innerMargin;
        return (UIUtils.getTextHeight(
                buttonTitle, targetWidth - padding, button.getTextSize(), button.getTypeface()) + padding);
    }

    /**
     * Container less 21 dp per side, capped at 320 dp: at 2 px per dp a 1080 px container gives
     * min(996, 640) = 640 and a 600 px one gives 516.
     */
    private int getButtonWidth(int containerWidth) {
        return (int) Math.min(
                containerWidth - 2 * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP),
                Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
    }

    /**
     * Same sizing scheme as getButtonHeight, applied to the label's current text and font.
     */
    private int getNoAccessToIssueHeight(final int targetWidth, final int innerMargin) {
        String message = mNoIssueAccessLabel.getText().toString();
        int padding = 2 * innerMargin;
        return (UIUtils.getTextHeight(
                message, targetWidth - padding, mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface()) + padding);
    }

    private void layoutNoIssueAccessLabel(final int width,
                                          final int height,
                                          final int startX,
                                          final int startY) {
        // Measured at exactly the given size, so the laid-out bottom is startY plus height.
        mNoIssueAccessLabel.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mNoIssueAccessLabel.layout(startX, startY, startX + width,
                startY + mNoIssueAccessLabel.getMeasuredHeight());
    }

    /**
     * Stacks children top to bottom: cover, fixed-height title band, description, spacing,
     * no-access label, then buttons.
     */
    private void onLayoutPortraitCompact(boolean changed, int left, int top, int right, int bottom) {

        int containerWidth = right - left;
        int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        // Width available to the cover and the description, from
        // mUseInternalPaddingInPortraitMode.
        int coverContainerWidth = mUseInternalPaddingInPortraitMode ? (containerWidth - 2 * horizontalMargin) : (containerWidth - horizontalMargin);
        int issueStartX = horizontalMargin;
        int issueWidth = mCoverSize.width;
        if (issueWidth < coverContainerWidth) {
            // A narrower cover is centred in the whole container: width 1080 and cover 600 start
            // at 240; otherwise it starts at the margin.
            issueStartX = (int) ((containerWidth - issueWidth) / 2f);
        }
        // The top offset reuses the horizontal margin value, matching the 2 * margin counted in
        // onMeasure's height.
        int issueViewStartY = horizontalMargin;
        mIssueView.layout(issueStartX, issueViewStartY, issueStartX + issueWidth, issueViewStartY + mCoverSize.height);

        int currBottom = issueViewStartY + mCoverSize.height;
        {
            int targetHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);

            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);
            mTitle.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));
            // The title spans the full container width; its CENTER gravity centres the text within
            // the fixed band.
            mTitle.layout(0, currBottom, containerWidth, currBottom + targetHeight);
            currBottom += targetHeight;
        }
        {
            // This relies on the height measured in onMeasure; the compact layout doesn't measure
            // the description again. An empty description, whose old measured height onMeasure
            // left as it was, is skipped with its bottom spacing, and so is a zero height.
            int descriptionHeight = TextUtils.isEmpty(mIssueDescription.getText()) ? 0 : mIssueDescription.getMeasuredHeight();
            if (descriptionHeight > 0) {
                mIssueDescription.layout(horizontalMargin,
                        currBottom,
                        horizontalMargin + coverContainerWidth,
                        currBottom + descriptionHeight);
                currBottom += descriptionHeight + (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
            }
        }
        // Same top spacing that onMeasure puts at the start of buttonsTotalHeight.
        currBottom += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
        int buttonWidth = getButtonWidth(containerWidth);
        int buttonBorderWidth = (int) mContext.getResources().getDimension(R.dimen.m_button_stroke_width);
        int buttonInnerMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP) + buttonBorderWidth;
        // Centres the buttons: container 1080 and button width 640 give 220 on each side.
        int padding = Math.round((containerWidth - buttonWidth) / 2f);

        // The label takes space only when it has text and sits directly above the buttons.
        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int infoHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);
            layoutNoIssueAccessLabel(buttonWidth, infoHeight, padding, currBottom);
            currBottom += infoHeight;
        }

        int sectionMargin = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
        for (Button button : mButtons) {
            int buttonHeight = getButtonHeight(buttonWidth, buttonInnerMargin, button);
            button.measure(
                    MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            button.layout(padding, currBottom, padding + buttonWidth,
                    currBottom + button.getMeasuredHeight());
            // After layout getHeight equals the measured height, so each next button starts that
            // far down plus the 8 dp gap.
            currBottom += button.getHeight() + sectionMargin;
        }
    }

    /**
     * Puts the cover at top left and a column to its right: title at the top, buttons anchored to
     * the bottom, label just above them, description filling the space between.
     */
    private void onLayoutWide(boolean changed, int left, int top, int right, int bottom, boolean isPortrait) {

        int containerHeight = bottom - top;
        int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        int issueStartX = horizontalMargin;
        int issueStartY = horizontalMargin;
        int issueWidth= mCoverSize.width;
        mIssueView.layout(issueStartX, issueStartY, issueStartX + issueWidth, issueStartY + mCoverSize.height);

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);

        // The column starts right at the cover's right edge and runs to the view's right edge.
        int titleStartX = issueStartX + mCoverSize.width;
        int titleWidth = right - left - titleStartX;
        // Unspecified height lets the title take its natural wrapped height, used below to place
        // the description.
        mTitle.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitle.layout(titleStartX, issueStartY, titleStartX + titleWidth,
                issueStartY + mTitle.getMeasuredHeight());

        int buttonWidth = getButtonWidth(titleWidth);
        int buttonBorderWidth = (int) mContext.getResources().getDimension(R.dimen.m_button_stroke_width);
        int buttonInnerMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP) + buttonBorderWidth;
        int padding = Math.round((titleWidth - buttonWidth) / 2f);
        int buttonStartX = padding + titleStartX;

        // With no buttons the label's bottom stays at the container's bottom.
        int buttonsBottom = containerHeight;
        // Total height taken by the buttons and the no-access label at the bottom
        int absoluteHeight = 0;

        if (!mButtons.isEmpty()) {
            int sectionAbsoluteMargin = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);

            List<Integer> buttonHeights = new ArrayList<>();
            for (Button button : mButtons) {
                int buttonHeight = getButtonHeight(buttonWidth, buttonInnerMargin, button);
                buttonHeights.add(buttonHeight);
                absoluteHeight += buttonHeight + sectionAbsoluteMargin;
            }
            // Removes the gap counted after the last button: heights 100 and 120 with a 16 px gap
            // total 236.
            absoluteHeight -= sectionAbsoluteMargin;

            // Anchors the block above the bottom margin: container 800, margin 32 and block 236
            // put the first button at 532.
            int currBottom = containerHeight - horizontalMargin - absoluteHeight;
            buttonsBottom = currBottom;
            for (Button button : mButtons) {
                // Reuses the heights from the first pass, matched by position in mButtons.
                int buttonHeight = buttonHeights.get(mButtons.indexOf(button));
                button.measure(
                        MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                button.layout(buttonStartX, currBottom, buttonStartX + buttonWidth,
                        currBottom + button.getMeasuredHeight());
                currBottom += buttonHeight + sectionAbsoluteMargin;
            }
        }

        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {

            int noAccessToIssueHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);
            // Adding the label height shrinks the room left for the description.
            absoluteHeight += noAccessToIssueHeight;

            layoutNoIssueAccessLabel(
                    buttonWidth, noAccessToIssueHeight,
                    buttonStartX, buttonsBottom - noAccessToIssueHeight);
        }

        // Checks the issue's description, not the text view, and lays nothing out when it is
        // empty.
        if (!TextUtils.isEmpty(mIssue.getDescription())) {
            int textTopPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
            int textLeftPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);

            int textStartX = titleStartX + textLeftPadding;
            int textStartY = issueStartY + mTitle.getMeasuredHeight() + textTopPadding;

            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);

            int textViewWidth = titleWidth - 2 * textLeftPadding;
            // Height left between title and bottom block: 800 - 2*32 - 16 - 60 - 236 = 424, used
            // as an upper bound so short text stays shorter.
            int textViewHeight = containerHeight - 2 * issueStartY - textTopPadding - mTitle.getMeasuredHeight() - absoluteHeight;
            mIssueDescription.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textViewHeight, MeasureSpec.AT_MOST));
            mIssueDescription.layout(textStartX, textStartY, textStartX + textViewWidth, textStartY + mIssueDescription.getMeasuredHeight());
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // As in onMeasure, nothing is laid out before an issue is set.
        if (mIssue == null) {
            return;
        }
        IntSize displaySize = ImageLoading.displaySize(getContext());
        // Passed to the wide layout only; the compact layout ignores orientation.
        boolean isPortrait = displaySize.width < displaySize.height;

        if (mLayoutType == PORTRAIT_COMPACT) {
            onLayoutPortraitCompact(changed, left, top, right, bottom);
        } else {
            onLayoutWide(changed, left, top, right, bottom, isPortrait);
        }

        // Starts a cover load only when bounds changed or the issue differs from the last one
        // loaded.
        if (changed || mLastLayoutIssue != mIssue) {
            IntSize imageSize = mIssue.getCoverImageSize();
            String imageURL = mIssue.getCoverImageUrl();
            if (imageSize == null || imageURL == null) {
                Log.warn("Required cover image properties missing.");
                // Returns before recording mLastLayoutIssue, so the next layout pass checks this
                // issue again.
                return;
            }
            ImageView imageView = mIssueView.findViewById(R.id.m_image);
            ImageLoading.loadCoverImages(mCoverSize, mMaxCoverSize,
                    ImageLoading.maximumSizeForCoverThumbnail(getContext(), imageSize),
                    imageURL, imageView);
            mLastLayoutIssue = mIssue;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        // The full spec width is taken whatever its mode; only the height is computed.
        int measuredWidth = width;
        int measuredHeight = 0;

        if (mIssue != null) {

            IntSize displaySize = ImageLoading.displaySize(getContext());
            int displayWidth = displaySize.width;
            int displayHeight = displaySize.height;

            // Display sides sorted by length, so the bounds below don't depend on the current
            // orientation.
            int shortSize = Math.min(displayWidth, displayHeight);
            int longSize = Math.max(displayWidth, displayHeight);

            float margin = getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

            // May be null; the compact branch checks it before dividing by its width.
            IntSize maxThumbnailSize = mIssue.getCoverImageSize();

            // Bounds less margin multiples: display 1080x2340 with 32 px margin gives portrait
            // 952x2084 and landscape 2212x760.
            int shortSizePaddingPortrait = shortSize - 4 * (int)margin;
            int longSizePaddingPortrait = longSize - 8 * (int)margin;
            int longSizePaddingLandscape = longSize - 4 * (int)margin;
            int shortSizePaddingLandscape = shortSize - 10 * (int)margin;

            boolean isPortrait = displayWidth < displayHeight;

            mLayoutType = calculateLayoutType(width, height);
            if (mLayoutType == WIDE) {
                // The compound assignment truncates back to int: 952 * 0.6 = 571.2 gives 571.
                shortSizePaddingPortrait *= 0.6;
            }

            IntSize issueBoundsPortrait = mMaxCoverSize.copy();
            issueBoundsPortrait.setSize(shortSizePaddingPortrait, longSizePaddingPortrait);

            // The fitted size goes into mPortraitCoverSize, read right after.
            IntSize.scaleSizeToMaxSize(maxThumbnailSize, issueBoundsPortrait, mPortraitCoverSize);

            IntSize issueBoundsLandscape = mMaxCoverSize.copy();
            issueBoundsLandscape.setSize(longSizePaddingLandscape, shortSizePaddingLandscape);

            IntSize.scaleSizeToMaxSize(maxThumbnailSize, issueBoundsLandscape, mLandscapeCoverSize);

            // On equal widths the landscape size is kept.
            if (mPortraitCoverSize.width > mLandscapeCoverSize.width) {
                mMaxCoverSize = mPortraitCoverSize;
            } else {
                mMaxCoverSize = mLandscapeCoverSize;
            }

            if (mLayoutType == WIDE) {
                IntSize wideCoverSize;
                // The wide layout uses the size fitted to the current display orientation.
                if (!isPortrait) {
                    wideCoverSize = mLandscapeCoverSize;
                } else {
                    wideCoverSize = mPortraitCoverSize;
                }
                // Only the cover and its two margins set the wide height; the right column is
                // fitted inside it by onLayoutWide.
                measuredHeight = wideCoverSize.height + 2 * (int)margin;
                // A copy of the orientation-specific size, which may also be mMaxCoverSize, so the
                // compact sizing of a later measure writes into neither. onLayout and the
                // image-view sizing below both read it.
                mCoverSize = wideCoverSize.copy();
            } else if (mLayoutType == PORTRAIT_COMPACT) {
                int coverSizePadding = (int)margin;
                int coverSizeWidth = mUseInternalPaddingInPortraitMode ? (width - 2 * coverSizePadding) : (width - coverSizePadding);
                IntSize coverSizePortraitBounds = mMaxCoverSize.copy();
                // With unspecified height, as in a scrolling parent, the bound height follows the
                // cover's aspect ratio: 800x1100 at width 1016 gives 1016 * 1100 / 800 = 1397.
                if (modeH == MeasureSpec.UNSPECIFIED && maxThumbnailSize != null) {
                    int coverHeight = maxThumbnailSize.height * coverSizeWidth / maxThumbnailSize.width;
                    coverSizePortraitBounds.setSize(coverSizeWidth, coverHeight);
                } else {
                    // Otherwise the bound height is the height offered by the spec.
                    coverSizePortraitBounds.setSize(coverSizeWidth, height);
                }
                IntSize.scaleSizeToMaxSize(maxThumbnailSize, coverSizePortraitBounds, mCoverSize);
                int titleHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);

                int textViewHeight = 0;

                // An empty description adds no height and keeps its earlier measurement, which
                // onLayoutPortraitCompact skips.
                if (!TextUtils.isEmpty(mIssue.getDescription())) {
                    int maxHeightPx = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                    // The text size is set before measuring so the measured height uses 17 sp.
                    mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
                    mIssueDescription.measure(
                            MeasureSpec.makeMeasureSpec(coverSizeWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST));


                    textViewHeight = mIssueDescription.getMeasuredHeight()
                            + (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
                }

                int buttonWidth = getButtonWidth(width);
                int buttonBorderWidth = (int) mContext.getResources().getDimension(R.dimen.m_button_stroke_width);
                int buttonInnerMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP) + buttonBorderWidth;

                int messageHeight = 0;
                // Starts with the top spacing; every button then adds its height plus a gap, the
                // last one included.
                int buttonsTotalHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);

                if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
                    messageHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);
                }

                int sectionMargin = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
                for (Button button : mButtons) {
                    buttonsTotalHeight += getButtonHeight(buttonWidth, buttonInnerMargin, button) + sectionMargin;
                }
                // Sum of both margins, cover, title band, description with its spacing, label and
                // buttons: e.g. 64 + 1397 + 92 + 0 + 0 + 16 + 138 = 1707.
                measuredHeight = 2 * (int) margin + mCoverSize.height + titleHeight + textViewHeight
                        + messageHeight + buttonsTotalHeight;
            } else {
                // Reached only if mLayoutType held a value other than the two defined types.
                throw new IllegalStateException("unknown layout type: " + mLayoutType);
            }

            ImageView imageView = mIssueView.findViewById(R.id.m_image);

            // The image view gets the cover size before mIssueView is measured at exactly that
            // size, matching where onLayout puts it.
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = mCoverSize.width;
            params.height = mCoverSize.height;
            imageView.setLayoutParams(params);
            mIssueView.measure(
                    MeasureSpec.makeMeasureSpec(mCoverSize.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCoverSize.height, MeasureSpec.EXACTLY));

            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // Without an issue the spec sizes are taken as they are.
            setMeasuredDimension(width, height);
        }
    }

    private void setIssueData() {
        mTitle.setText(mIssue.getName());
        mIssueDescription.setText(mIssue.getDescription());
    }
    // Setup

    private void setupSubviews() {
        // Tapping the cover runs the interactor's default action.
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mInteractor.defaultActionClick();
            }
        });

        mTitle.setGravity(Gravity.CENTER);
        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);

        // Registered once here, so maxLines comes from the description's height after the first
        // global layout.
        addObserverForSettingMaxLines(mIssueDescription);

        // Children are added in this order, which is also their drawing order.
        addView(mIssueView);
        addView(mTitle);
        addView(mIssueDescription);
        addView(mNoIssueAccessLabel);

        // Zero sizes stand until the first measure with an issue fills them.
        mPortraitCoverSize = new IntSize(0, 0);
        mLandscapeCoverSize = new IntSize(0, 0);
        mMaxCoverSize = new IntSize(0, 0);
        mCoverSize = new IntSize(0, 0);
    }

    @Override
    public void onViewModelUpdate(LatestIssueButtonsViewModel viewModel) {

        // Both the label text and the buttons change the measured height, so layout is requested
        // after rebuilding.
        mNoIssueAccessLabel.setText(viewModel.noAccessToIssueString);

        createButtons(viewModel.buttons);
        requestLayout();
    }
}
