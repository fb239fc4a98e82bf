package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.talentum.talouselama.R;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
    Widget for displaying a grid of Issue Views.

    The number of colums for the grid of issues depends on the size
    of the display and on the {@link LayoutPriority} set.

    FILL_WIDTH prioritizes how much space will be used as width,
    using 2 to 5 columns depending on the width.

    REDUCED_HEIGHT prioritizes how much vertical space is used,
    using 3 to 7 columns depending on the width.

    FILL_WIDTH_EXTRA_HEIGHT will either use as many columns as FILL_WIDTH,
    or use 2 columns, depending on the screen orientation.

    LESS_REDUCED_HEIGHT will either use as many columns as REDUCED_HEIGHT,
    or use 3 or 5 columns, depending on the screen orientation and aspect ratio.

    Every IssueView inside the grid is resized so each row fills the available width.

    A row that isn't full can be centered with the method
    setGravity(int gravity)
*/
public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {
    /**
     * These values must stay in step with the LayoutPriority IntDef and with the switch in
     * calculateNumColumnsForEffectiveWidth.
     */
    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public static final int LESS_REDUCED_HEIGHT = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT})
    public @interface LayoutPriority {}

    public interface Listener {
        void onIssueClicked(final CatalogEntry issue, final View sender);
    }

    /**
     * A portrait display counts as narrow when its height-to-width ratio is above this value.
     */
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;
    private static final int WIDTH_DP_HIGH = 1100;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_LOW = 450;
    /**
     * This is the room for the title below each cover, converted from dp to pixels with the
     * display density.
     */
    private static final int SPACE_FOR_TITLE_DP = 23;

    private final Map<UUID, IssueViewHolder> mIssueViewHolders = new HashMap<>();
    private LayoutInflater mInflater;

    private List<CatalogEntry> mIssues;
    private List<IntSize> mCoverSizes;
    private List<IntSize> mAlternateCoverSizes;
    private List<View> mIssueViews;
    private final IntSize mPortraitSize;
    private final IntSize mLandscapeSize;

    private int mGravity = Gravity.CENTER_HORIZONTAL;
    private int mColumnCount;
    private int mRowCount;
    @LayoutPriority private int mLayoutPriority = FILL_WIDTH;

    private Listener mListener;
    private int mIssuesTitleColor;

    public LatestIssuesView(final Context context) {
        this(context, null);
    }

    public LatestIssuesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);

        mInflater = LayoutInflater.from(getContext());

        DisplayResolution resolution = ImageLoading.displayResolution(context);
        // Display sizes are read once here. The EXTRA_HEIGHT and LESS_REDUCED_HEIGHT modes use
        // them to tell portrait displays from landscape ones.
        mPortraitSize = new IntSize(resolution.portraitScreenWidth, resolution.portraitScreenHeight);
        mLandscapeSize = new IntSize(resolution.landscapeScreenWidth, resolution.landscapeScreenHeight);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Hide this view if we don't have issues to display.
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            // A zero height collapses the view while keeping the parent's width.
            setMeasuredDimension(parentWidth, 0);
            return;
        }

        // If the height is given - just fill all the width using one column per issue
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            // A fixed or bounded height puts every issue in one row, and the covers share the
            // offered width, in either orientation.
            mColumnCount = mIssues.size();
            mRowCount = 1;
            mCoverSizes = calculateCoverSizes(parentWidth, mColumnCount, mRowCount, mIssues, getContext());
            mAlternateCoverSizes = mCoverSizes;
            setMeasuredDimension(parentWidth, parentHeight);
            return;
        }

        // Get the size of the screen to decide how many columns should be used
        final IntSize screenSize = ImageLoading.displaySize(getContext());
        final int screenMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        // Both values are the screen's long side and short side minus four margins, whatever the
        // current orientation. The names are kept as they stand.
        int portraitWidth  = Math.max(screenSize.width, screenSize.height) - 4 * screenMargin;
        int portraitHeight = Math.min(screenSize.width, screenSize.height) - 4 * screenMargin;

        final boolean portraitMode = (screenSize.width < screenSize.height);
        // Primary is always the current screen width: the short side in portrait and the long side
        // in landscape. Secondary is the width the screen would have after rotating.
        int primaryDimension = (portraitMode ? portraitHeight : portraitWidth);
        int secondaryDimension = (portraitMode ? portraitWidth : portraitHeight);

        // The width is converted to dp before it is compared with the WIDTH_DP thresholds. For
        // example, 1000 px at density 2.0 gives 500 dp, which means 3 columns in FILL_WIDTH and 5
        // in REDUCED_HEIGHT.
        final int primaryEffectiveWidth = (int)(primaryDimension / getContext().getResources().getDisplayMetrics().density);
        final IntSize secondaryAvailableSize = portraitMode ? mPortraitSize : mLandscapeSize;
        mColumnCount = calculateNumColumnsForEffectiveWidth(primaryEffectiveWidth, mLayoutPriority, secondaryAvailableSize);
        // The last row may be partial. For example, 7 issues in 3 columns give 3 rows.
        mRowCount = (int)Math.ceil((float) mIssues.size() / (float) mColumnCount);
        mCoverSizes = calculateCoverSizes(primaryDimension, mColumnCount, mRowCount, mIssues, getContext());

        // Cover sizes for the other orientation are also computed so that loadCoverImages receives
        // both sizes for each cover.
        final int alternateEffectiveWidth = (int)(secondaryDimension / getContext().getResources().getDisplayMetrics().density);
        final IntSize alternateAvailableSize = portraitMode ? mLandscapeSize : mPortraitSize;
        final int alternateColumnCount = calculateNumColumnsForEffectiveWidth(alternateEffectiveWidth, mLayoutPriority, alternateAvailableSize);
        final int alternateRowCount = (int)Math.ceil((float)mIssues.size() / (float)alternateColumnCount);
        mAlternateCoverSizes = calculateCoverSizes(secondaryDimension, alternateColumnCount, alternateRowCount, mIssues, getContext());

        setMeasuredDimension(parentWidth, calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext()));
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Display nothing when we don't have any issues
        if (mIssueViews == null || mIssueViews.size() == 0 || mColumnCount == 0 || mRowCount == 0) {
            return;
        }

        final int parentWidth = right - left;

        final int margin = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        final int marginBetweenRows = margin * 2;
        final int titleOffset = (int) (SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);
        int childHeight = 0;
        int childLeft = 0;
        int childTop = 0;

        int horizontalMargin = margin;
        boolean shouldUseSpaceEvenly = false;
        for (int row = 0; row < mRowCount; row++) {
            // Example: 7 views in 3 columns give min(1, 3) = 1 view on row 2.
            final int issueViewsOnThisRow = Math.min(mIssueViews.size() - (row * mColumnCount), mColumnCount);

            // If view is the last row and we haven't used all the space in that row, add space between [left, column0] and [lastColumn, right]
            shouldUseSpaceEvenly = mGravity == Gravity.CENTER_HORIZONTAL && issueViewsOnThisRow < mColumnCount;
            // Short rows are centred only when the gravity is exactly Gravity.CENTER_HORIZONTAL.
            // Any other value, including one combined with vertical flags, leaves them
            // left-aligned with the normal spacing.
            if (shouldUseSpaceEvenly) {
                // Account for the left and right margins
                final int rowIndexBase = row * mColumnCount;
                int rowWidth = 0;

                for (int index = rowIndexBase; index < rowIndexBase + issueViewsOnThisRow; index++) {
                    rowWidth += mCoverSizes.get(index).width;
                }
                // This is the free width left if the covers were separated by the normal spacing.
                final int spaceLeft = parentWidth - (rowWidth + (issueViewsOnThisRow - 1) * margin);

                float space = 0;
                if (issueViewsOnThisRow > 1) {
                    final float averageSpace = (float) rowWidth / (float) issueViewsOnThisRow;
                    final float spaceProportion = (float) spaceLeft / (float) (issueViewsOnThisRow + 1);
                    // The gap is capped at the average cover width. Example: width 1000, two 300
                    // px covers and 10 px spacing give a spaceLeft of 390 and a gap of min(300,
                    // 130) = 130, so childLeft is (390 - 130) / 2 = 130. With a single cover the
                    // gap is 0 and the cover is centred.
                    space = Math.min(averageSpace, spaceProportion);
                }
                horizontalMargin = (int) space;
                childLeft = (spaceLeft - horizontalMargin) / 2;
            } else {
                childLeft = 0;
                horizontalMargin = margin;
            }

            for (int column = 0; column < mColumnCount; column++) {
                final int position = (row * mColumnCount) + column;

                // Skip empty cells on non-full rows
                if (position >= mIssueViews.size()) {
                    break;
                }

                final IntSize imageSize = mCoverSizes.get(position);
                final IntSize alternateImageSize = mAlternateCoverSizes.get(position);
                final View issueView = mIssueViews.get(position);
                final ImageView imageView = issueView.findViewById(R.id.m_image);
                // Set the size of the image
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = imageSize.width;
                layoutParams.height = imageSize.height;
                imageView.setLayoutParams(layoutParams);

                // Place the width according to the right=left+spacing of its N-1 predecessors
                issueView.measure(imageSize.width, imageSize.height + titleOffset);
                issueView.layout(
                        childLeft,                              // Left
                        childTop,                               // Top
                        childLeft + imageSize.width,            // Right
                        childTop + imageSize.height + titleOffset    // Bottom
                );
                childLeft += imageSize.width + horizontalMargin; // Just set the left margin and width for next view

                final CatalogEntry issue = mIssues.get(position);
                // Loading starts only when the image has no cover yet, so repeated layout passes
                // do not reload it.
                if (!coverIsLoaded(imageView)) {
                    final IntSize maximumCoverSize = ImageLoading.maximumSizeForCoverThumbnail(getContext(), issue.getCoverImageSize());
                    ImageLoading.loadCoverImages(imageSize, alternateImageSize, maximumCoverSize, issue.getCoverImageUrl(), imageView);
                }
            }

            final int firstIndexInRow = row * mColumnCount;
            // Row height comes from the row's first cover, the same rule calculateTotalHeight
            // uses.
            childHeight = mCoverSizes.get(firstIndexInRow).height + titleOffset + marginBetweenRows;

            childTop += childHeight;
        }
    }

    public void setIssues(final List<CatalogEntry> issues) {
        // Null entries are left out, so views, cover sizes and issues share their indexes.
        mIssues = issues == null ? null : new ArrayList<>(issues);
        if (mIssues != null) {
            mIssues.removeAll(Collections.singleton(null));
        }
        // Holders and child views are dropped before new ones are created, so lookups never return
        // views from a previous list.
        mIssueViewHolders.clear();
        removeAllViews();
        mIssueViews = null;
        createViews();
        requestLayout();
    }

    public void setIssuesTitleColor(final int color) {
        // The colour is applied to titles only in createViews, so existing titles keep their
        // colour until the next setIssues.
        this.mIssuesTitleColor = color;
        invalidate();
    }

    public void setLayoutPriority(@LayoutPriority final int priority) {
        this.mLayoutPriority = priority;
        requestLayout();
    }

    public void setGravity(final int gravity) {
        this.mGravity = gravity;
        requestLayout();
    }

    @Override
    public IssueViewHolder getIssueViewHolder(final UUID uuid){
        // No holders exist before the first setIssues.
        if (mIssues == null) {
            return null;
        }

        return mIssueViewHolders.get(uuid);
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(final View view) {
        // The tag is the issue's index in mIssues, set in createViews. The listener receives the
        // cover image as the sender.
        final int issueIndex = (int) view.getTag();
        if (mListener != null && mIssues != null) {
            final CatalogEntry issue = mIssues.get(issueIndex);
            mListener.onIssueClicked(issue, view.findViewById(R.id.m_image));
        }
    }

    private void createViews() {
        if (mIssues == null || mIssues.size() == 0) {
            return;
        }

        final int numberOfIssues = mIssues.size();
        mIssueViews = new ArrayList<>();

        for (int index = 0; index < numberOfIssues; index++) {
            final CatalogEntry issue = mIssues.get(index);
            // Null entries get no view, but later views keep their index in mIssues as their tag.
            if (issue == null) {
                continue;
            }

            final View inflatedView = mInflater.inflate(R.layout.m_issue_view, this, false);
            final TextView titleTextView = inflatedView.findViewById(R.id.m_name);
            titleTextView.setText(issue.getName());
            titleTextView.setTextColor(mIssuesTitleColor);
            mIssueViews.add(inflatedView);
            addView(inflatedView);

            // Holders are keyed by issue UUID, so a later issue with the same UUID replaces the
            // earlier holder.
            mIssueViewHolders.put(issue.getUuid(), new IssueViewHolder(inflatedView));

            // Set click listener and tag to index for referencing in click listener handler
            inflatedView.setTag(index);
            inflatedView.setClickable(true);
            inflatedView.setOnClickListener(this);
        }
    }

    private static List<IntSize> calculateCoverSizes(
            final int availableSize,
            final int columns,
            final int rows,
            final List<CatalogEntry> issues,
            final Context context
    ) {
        if (issues == null) {
            return new ArrayList<>();
        }
        final List<IntSize> sizeList = new ArrayList<>(issues.size());

        // Cover sizes are determined by the following:
        // 1. Find the tallest cover height when every cover has the ideal column width
        final int horizontalOffset = (int) context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        // Example: 1000 px available, 3 columns and 10 px spacing give a contentWidth of 980 and
        // an idealWidth of 326.
        final int contentWidth = availableSize - ((columns - 1) * horizontalOffset);
        final int idealWidth = (int) ((float) contentWidth / (float) columns);
        int idealHeight = 0;
        for (final CatalogEntry issue : issues) {
            // The tallest cover sets the common height. For example, a 200x300 cover at width 326
            // gives 489. Cover images need a nonzero width and height here.
            final int height = (int) Math.floor((float) (issue.getCoverImageSize().height * idealWidth) / issue.getCoverImageSize().width);
            idealHeight = Math.max(idealHeight, height);
        }

        // 2. Start distributing the available width and actual heights
        for (int row = 0; row < rows; row++) {
            int totalTargetWidth = 0;
            int actualColumns = 0;

            for (int column = 0; column < columns; column++) {
                final int nextIndex = row * columns + column;
                if (nextIndex >= issues.size()) {
                    break;
                }

                final CatalogEntry currentCover = issues.get(nextIndex);
                // This is the width each cover would have at idealHeight. All covers on a row are
                // later scaled by one shared factor, so their heights stay nearly equal.
                final int targetWidth = (int) ((float) (currentCover.getCoverImageSize().width * idealHeight) / currentCover.getCoverImageSize().height);
                totalTargetWidth += targetWidth;
                actualColumns++;
            }

            // Available width minus cells that remain empty - this amount is distributed over the issues
            final int remainingWidth = contentWidth - (columns - actualColumns) * idealWidth;
            for (int column = 0; column < columns; column++) {
                final int index = row * columns + column;
                if (index >= issues.size()) {
                    break;
                }

                final CatalogEntry currentCover = issues.get(index);
                final int targetWidth = (int) ((float) (currentCover.getCoverImageSize().width * idealHeight) / currentCover.getCoverImageSize().height);
                // Each cover gets a share of remainingWidth in proportion to its target width.
                // Because of ceil, a row can come out up to one pixel per cover wider than
                // remainingWidth.
                final int imageWidth = (int) Math.ceil(remainingWidth * ((float) targetWidth / (float) totalTargetWidth));
                final int targetHeight = (int) Math.ceil((float) imageWidth * currentCover.getCoverImageSize().height / currentCover.getCoverImageSize().width);
                sizeList.add(new IntSize(imageWidth, targetHeight));
            }
        }

        return sizeList;
    }

    private static int calculateNumColumnsForEffectiveWidth(
            final int effectiveWidth,
            @LayoutPriority final int layoutPriority,
            final IntSize availableSize
    ) {
        switch (layoutPriority) {
            case FILL_WIDTH:
                return calculateNumColumnsForFillWidthMode(effectiveWidth);
            case FILL_WIDTH_EXTRA_HEIGHT:
                return calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth, availableSize);
            case REDUCED_HEIGHT:
                return calculateNumColumnsForReducedHeightMode(effectiveWidth);
            case LESS_REDUCED_HEIGHT:
                return calculateNumColumnsForLessReducedHeightMode(effectiveWidth, availableSize);
            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }
    }

    private static int calculateNumColumnsForFillWidthMode(final int effectiveWidth) {
        if (effectiveWidth < WIDTH_DP_LOW)  { // < 450dp     LOW
            return 2;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) { // < 800dp     MODERATE
            return 3;
        } else if (effectiveWidth < WIDTH_DP_HIGH) { // < 1 100dp   HIGH
            return 4;
        } else { // >= 1 100 dp  HUGE
            return 5;
        }
    }

    private static int calculateNumColumnsForReducedHeightMode(final int effectiveWidth) {
        if (effectiveWidth < WIDTH_DP_LOW) { // < 450dp     LOW
            return 3;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) { // < 800dp     MODERATE
            return 5;
        } else if (effectiveWidth < WIDTH_DP_HIGH) { // < 1 100dp   HIGH
            return 6;
        } else { // >= 1 100 dp  HUGE
            return 7;
        }
    }

    /**
     * Use 2 columns on portrait displays, otherwise fill the width.
     *
     * @param effectiveWidth Effective widht in dps of the view.
     * @param availableSize Effective size of the display for all the images.
     * @return The number of columns that should be used for the given frame.
     */
    private static int calculateNumColumnsForFillWidthModeExtraHeight(
            final int effectiveWidth,
            final IntSize availableSize
    ) {
        // Below 450 dp or without a display size, this behaves like FILL_WIDTH, which gives 2
        // columns in that range anyway.
        if (availableSize == null || effectiveWidth < WIDTH_DP_LOW) {
            return calculateNumColumnsForFillWidthMode(effectiveWidth);
        } else if (availableSize.width > availableSize.height) {
            return calculateNumColumnsForFillWidthMode(effectiveWidth);
        } else {
            // Portrait display
            return 2;
        }
    }

    /**
     * Use 3 or 5 columns on portrait displays depending on the aspect ratio,
     * otherwise use the reduced height columns.
     *
     * @param effectiveWidth Effective widht in dps of the view.
     * @param availableSize Effective size of the display for all the images.
     * @return The number of columns that should be used for the given frame.
     */
    private static int calculateNumColumnsForLessReducedHeightMode(
            final int effectiveWidth,
            final IntSize availableSize
    ) {
        // Below 450 dp or without a display size, this falls back to REDUCED_HEIGHT, which gives 3
        // columns in that range.
        if (availableSize == null || effectiveWidth < WIDTH_DP_LOW) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidth);
        } else if (availableSize.width > availableSize.height) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidth);
        } else {
            // Narrow portrait displays get fewer columns
            final float ratio = (float)availableSize.height / availableSize.width;
            if (ratio > NARROW_ASPECT_RATIO_LIMIT) {
                return 3;
            } else {
                return 5;
            }
        }
    }

    private boolean coverIsLoaded(final ImageView imageView) {
        final Drawable imageViewDrawable = imageView.getDrawable();

        // Any non-bitmap drawable counts as loaded. A BitmapDrawable counts only when it holds a
        // bitmap.
        return (imageViewDrawable != null && (!(imageViewDrawable instanceof BitmapDrawable) || (((BitmapDrawable)imageViewDrawable).getBitmap() != null)));
    }

    private static int calculateTotalHeight(
            final int rowCount,
            final int columnCount,
            final List<IntSize> coverSizes,
            final Context context) {
        final int horizontalMargin = (int)context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);

        final int titleOffset = (int) (SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);
        int totalHeight = 0;
        for (int row = 0; row < rowCount; row++) {
            // The row's first cover stands for the whole row, since covers on a row differ in
            // height only by rounding. onLayout advances rows by the same height, and the two must
            // stay in step.
            final int maxHeightOnRow = coverSizes.get(row * columnCount).height;
            totalHeight += maxHeightOnRow + titleOffset;
        }

        // Gaps between rows are twice the spacing, which matches marginBetweenRows in onLayout.
        // For example, 3 rows add 4 spacings.
        return totalHeight + horizontalMargin * (rowCount - 1) * 2;
    }
}
