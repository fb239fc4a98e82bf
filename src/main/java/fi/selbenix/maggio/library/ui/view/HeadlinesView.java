/*
 * Shows news headlines as a grid of tappable cells. setArticles stores the articles, caps the
 * count at six and has updateSubviews rebuild every cell: it inflates a headline layout, starts an
 * image load when the article has a list image URL, and tags the cell with its index. When a
 * measure pass has a bounded height, the count is recomputed from how many rows fit times the
 * column count, and cells are rebuilt only if that count changed. Clicks pass the tagged index to
 * the Listener. Set the column count and image loader factory before supplying articles.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.talentum.talouselama.R;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoader;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesView extends GridLayout implements View.OnClickListener
{
    /**
     * Cap applied only by setArticles; a later bounded measure pass replaces the count with one
     * based on the available height.
     */
    private static final int MAX_HEADLINES_NUMBER = 6;
    /**
     * Height of one headline row, used to turn the measured height into a row count.
     */
    private static final int TOTAL_HEADLINE_HEIGHT_DP = 129;

    public static final int IMAGE_WIDTH_DP = 150;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final DateFormatter mDateFormatter;
    private NewsArticle[] mArticles;
    private int mNumHeadlines = 0;
    private NewsFeedFrontImageLoaderFactory mImageLoaderFactory;
    /**
     * Loaders for the current cells, cleared on every rebuild.
     */
    private List<NewsFeedFrontImageLoader> mImageLoaders = new ArrayList<>();
    private Listener mListener;
    private boolean mUseReducedSmallFont = false;

    public interface Listener
    {
        void onHeadlineClicked(int headlineNumber);
    }

    public HeadlinesView(Context context)
    {
        this(context, null);
    }

    public HeadlinesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    private int calculateRowCount(int columnCount)
    {
        // Rounds up, so 5 headlines in 2 columns give 3 rows, and 0 headlines give 0 rows.
        return (int) Math.ceil((float) mNumHeadlines / columnCount);
    }

    private void updateSubviews()
    {
        // Cells are rebuilt from scratch, so no cell or loader survives a change in articles or
        // count.
        removeAllViews();
        mImageLoaders.clear();

        if (mArticles == null) {
            return;
        }

        int columnCount = getColumnCount();
        // Falling back to one column also prevents a division by zero in calculateRowCount.
        if (columnCount < 1) {
            Log.warn("set the column count before populating the view");
            columnCount = 1;
        }

        setRowCount(calculateRowCount(columnCount));

        for (int i = 0; i < mNumHeadlines; i++) {
            NewsArticle article = mArticles[i];
            View view = mLayoutInflater.inflate(R.layout.m_headline_news, this, false);

            ImageView imageView = view.findViewById(R.id.m_news_image);
            TextView newsTitleTextView = view.findViewById(R.id.m_news_title);
            TextView newsDateTextView = view.findViewById(R.id.m_news_date);

            if (mUseReducedSmallFont) {
                newsTitleTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            }

            if (article.getListImageUrl() != null) {
                if (mImageLoaderFactory == null) {
                    // The factory is needed only for articles that have a list image URL.
                    throw new IllegalStateException("mImageLoaderFactory is null");
                }
                NewsFeedFrontImageLoader loader = mImageLoaderFactory.loader(imageView);
                mImageLoaders.add(loader);
                loader.loadArticleFrontImage(article);
            } else {
                imageView.setVisibility(View.GONE);
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            newsTitleTextView.setText(article.title);
            newsDateTextView.setText(mDateFormatter.getFormattedDate(article.date));

            // onClick reads this index back and reports it to the listener.
            view.setTag(i);
            view.setClickable(true);
            view.setOnClickListener(this);

            // Adding at index i keeps the cells in article order.
            addView(view, i);
        }

    }

    @Override
    public void onClick(View v)
    {
        int headlineNumber = (int) v.getTag();
        if (mListener != null) {
            mListener.onHeadlineClicked(headlineNumber);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Kept so the cells are rebuilt only when the count actually changes.
        int oldHeadlineNumber = mNumHeadlines;
        int columnCount = getColumnCount();

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ||
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {

            // Show as many headline rows as fit into the available height
            int rowCount = (int) Math.floor((float) MeasureSpec.getSize(heightMeasureSpec) /
                    Helpers.convertDpToPixels(mContext, TOTAL_HEADLINE_HEIGHT_DP));
            // For example, 400 px of height with 129 px rows gives floor(3.1) = 3 rows, and 2
            // columns allow 6 headlines, limited by the number of articles. With no articles the
            // count is 0.
            mNumHeadlines = (mArticles != null) ? Math.min(mArticles.length, rowCount * columnCount) : 0;

            if (oldHeadlineNumber != mNumHeadlines) {
                // Rebuilding only on a change avoids recreating the cells and restarting image
                // loads on every measure pass.
                updateSubviews();
            }

        } else {
            // With an unbounded height the count stays as it is and only the row count is synced.
            setRowCount(calculateRowCount(columnCount));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setArticles(NewsArticle[] mArticles)
    {
        this.mArticles = mArticles;
        // The array must not be null, since its length is read here.
        this.mNumHeadlines = Math.min(mArticles.length, MAX_HEADLINES_NUMBER);
        updateSubviews();
    }

    public void setImageLoaderFactory(NewsFeedFrontImageLoaderFactory imageLoaderFactory)
    {
        this.mImageLoaderFactory = imageLoaderFactory;
    }

    public void setListener(Listener mListener)
    {
        this.mListener = mListener;
    }

    public void setUseReducedSmallFont(boolean useReducedSmallFont)
    {
        mUseReducedSmallFont = useReducedSmallFont;
        // The font setting takes effect only when updateSubviews runs, and a measure pass runs it
        // only if the headline count changes.
        requestLayout();
    }
}
