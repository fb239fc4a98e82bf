/*
 * Turns a news feed into rows for a RecyclerView grid. setContentWithResponse stores the feed,
 * preloads its banner ads and has the column layouter flatten its items into NewsListItem rows.
 * getItemViewType maps each row to a ViewType ordinal, using the layouter for articles.
 * onCreateViewHolder inflates and pads a layout per ViewType, and onBindViewHolder dispatches on
 * the holder class to fill headers, ads or article cells. Article styling picks a
 * NewsListCellStyle from three inputs: the parent's width in dp, bucketed into COMPACT, REGULAR or
 * SUPERWIDE; the article's layout style; and whether the cell shows an image. Attach and recycle
 * events are pushed to visibleViewsChanged subscribers.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView

import com.talentum.talouselama.R

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.isFullWidthCellViewType
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Holds no rows until setContentWithResponse is called, so getItemCount is 0 before that. The
 * click callback receives the NewsArticle bound to the tapped cell. The banner provider is
 * optional; when it is null, ad rows stay empty containers.
 */
class NewsListAdapter(private val context: Context,
                      private val cellStyleFactory: NewsListCellStyleFactory,
                      private val onClickListener: (NewsArticle) -> Unit,
                      private val layouter: NewsListColumnLayouter,
                      private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
                      private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider?):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flattened rows from layouter.createListItems. Adapter positions index straight into this
     * list, and getItemViewType, every binder and the row checks all read it. It is replaced only
     * by setContentWithResponse.
     */
    var listItems: List<NewsListItem>? = null
        private set

    /**
     * Last feed accepted by setContentWithResponse, compared against each incoming feed to skip
     * reloading the same content.
     */
    var newsFeed: NewsFeed? = null
        private set

    /**
     * Emits Unit whenever a holder is attached or recycled. It carries no data, so subscribers
     * must inspect the list themselves.
     */
    private val visibleViewsChangedPublisher = PublishSubject.create<Unit>()

    /**
     * Exposed as Observable so callers can subscribe without being able to emit.
     */
    val visibleViewsChanged: Observable<Unit>
        get() = visibleViewsChangedPublisher

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Built once, so the 12/24-hour setting is read from the device when the adapter is created
     * and not again afterwards.
     */
    private val articleDateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(context)))

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * Returns -1 for positions outside the list or when no list is set; onCreateViewHolder has no
     * ViewType with ordinal -1 and throws for it.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < 0 || position >= listItems?.size ?: 0)
            return -1

        val listItem = listItems?.get(position) ?: return -1

        // Non-article rows map one to one onto fixed ViewTypes. The when has no else branch, so
        // every ListItemType needs a branch here.
        return when (listItem.type) {
            ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER.ordinal
            ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER.ordinal
            ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER.ordinal
            // The cell type of an article row is decided by the layouter, not by the row.
            // bindNewsGridArticleItemViewHolder asks the layouter again for the same article, so
            // both answers must agree.
            ListItemType.ARTICLE -> {
                // Assumes every ARTICLE row carries a NewsArticle; any other payload throws
                // ClassCastException.
                val article = listItem.item as NewsArticle
                layouter.getViewTypeForArticle(article).ordinal
            }
            ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal
            ListItemType.AD -> ViewType.AD.ordinal
        }
    }

    override fun getItemCount(): Int {
        return listItems?.size ?: 0
    }

    /**
     * Ids equal positions, so an id identifies the slot rather than the article in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Resolves the int back to a ViewType by ordinal; an unknown value such as -1 throws
     * IllegalStateException. Padding is applied here once per holder, because it depends only on
     * the view type and the layouter, not on the bound article.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val enumViewType = ViewType.values().firstOrNull { it.ordinal == viewType } ?: throw IllegalStateException("ViewType not supported")

        return when (enumViewType) {
            ViewType.FEED_TITLE_HEADER -> {
                createFeedHeaderViewHolder(parent)
            }
            ViewType.SECTION_HEADER -> {
                createHeaderViewHolder(parent)
            }
            // Insets the header horizontally by the layouter's padding and zeroes its vertical
            // padding.
            ViewType.SMALL_ITEMS_LIST_HEADER -> {
                val holder = createSmallItemsListHeaderViewHolder(parent)
                val paddingHorizontal = layouter.horizontalPadding()
                holder.itemView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0)
                holder
            }
            // Both types share one layout and differ only in where the horizontal padding goes.
            ViewType.TOP_IMAGE,
            ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                val holder = createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent)

                val paddingHorizontal = layouter.horizontalPadding()

                // Plain TOP_IMAGE keeps the image edge to edge and insets only the text container
                // through its margins. The cast expects the container's params to be
                // PercentRelativeLayout params.
                if (viewType != ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                    val textContainerLayoutParams = holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?
                    if (textContainerLayoutParams != null) {
                        textContainerLayoutParams.setMargins(paddingHorizontal, textContainerLayoutParams.topMargin, paddingHorizontal, textContainerLayoutParams.bottomMargin)
                        // Assigning the params back makes the view request a layout with the new
                        // margins.
                        holder.textContainer?.layoutParams = textContainerLayoutParams
                    }
                } else {
                    // We have reduced the width, but this also a full width cell
                    holder.itemView.apply {
                        // Pads the whole cell, image included, keeping its existing vertical
                        // padding.
                        setPadding(
                            paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom
                        )
                    }
                }

                holder
            }
            ViewType.TOP_IMAGE_OVERLAY -> {
                val holder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top_overlay, parent)

                holder.itemView.apply {
                    // Overlay cells get no side padding; the horizontal padding value is reused
                    // only as bottom spacing.
                    setPadding(
                        0, 0, 0, layouter.horizontalPadding()
                    )
                }
                holder
            }
            ViewType.BIG_TEXT_ONLY -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_text_only, parent)
            }
            ViewType.SMALL_TOP_IMAGE -> {
                val holder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent)

                // Small cells use the layouter's inner padding rather than the outer horizontal
                // padding, and only on the text container, so the image is not inset.
                val paddingHorizontal = layouter.innerPaddingForSmallItems
                holder.textContainer?.apply {
                    setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)
                }

                holder
            }
            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_left_right, parent)
            }
            ViewType.SMALL_LIST -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_small_list, parent)
            }
            ViewType.BIG_RIGHT_HALF_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_right_image, parent)
            }
            ViewType.RIGHT_IMAGE_OVERLAY -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_right_overlay, parent)
            }
            ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                // A bare View that binding leaves untouched.
                EmptyViewHolder(View(context))
            }
            ViewType.AD -> {
                // The ad container is built in code at full width. The banner view is added on
                // bind and removed on recycle.
                val frameLayout = FrameLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                BannerAdViewHolder(frameLayout)
            }
            ViewType.FULL_WIDTH_TEXT -> {
                // As with SMALL_TOP_IMAGE, only the text container is padded, here with the outer
                // horizontal padding.
                val holder = createViewHolderFromLayout(R.layout.m_list_item_news_full_width_text, parent)

                val paddingHorizontal = layouter.horizontalPadding()

                holder.textContainer?.apply {
                    setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)
                }

                holder
            }
        }
    }

    /**
     * Dispatches on the exact runtime class rather than on the view type. A holder of any other
     * class, including a subclass of these, only logs an error.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder::class) {
            EmptyViewHolder::class -> {
                // No binding needed
            }
            // All three header view types share NewsGridHeaderItemViewHolder, so one binder sets
            // the title for each of them.
            NewsGridHeaderItemViewHolder::class -> bindNewsGridHeaderItemViewHolder(viewHolder as NewsGridHeaderItemViewHolder, position)
            BannerAdViewHolder::class -> bindBannerAdViewHolder(viewHolder as BannerAdViewHolder, position)
            NewsGridArticleItemViewHolder::class -> bindNewsGridArticleItemViewHolder(viewHolder as NewsGridArticleItemViewHolder, position)
            else -> Log.error("Unsupported view holder type")
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)

        // Fires after the framework's own attach handling.
        visibleViewsChangedPublisher.onNext(Unit)
    }

    /**
     * Notifies subscribers, then frees per-holder state before reuse. The image loader is
     * invalidated, and the ad container is emptied so the next bind can add a different banner.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        visibleViewsChangedPublisher.onNext(Unit)

        when (viewHolder::class) {
            NewsGridArticleItemViewHolder::class -> {
                (viewHolder as NewsGridArticleItemViewHolder).imageLoader?.invalidate()
            }
            BannerAdViewHolder::class -> {
                (viewHolder as BannerAdViewHolder).adContainerView.removeAllViews()
            }
        }
    }

    private fun createHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        // Styles the header once, at creation, from the parent's measured width in dp. A parent
        // that has not been measured yet gives 0 dp and therefore the compact style.
        val widthInDp = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_header, parent, false)
        configureHeaderViewStyle(view, widthInDp.toFloat())
        val titleView = view.findViewById<TextView>(R.id.m_news_list_header_title)
        return NewsGridHeaderItemViewHolder(view, titleView)
    }

    private fun createSmallItemsListHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        // Same width-based styling as the section header, but with the list group title style.
        val widthInDp = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_small_list_header, parent, false)
        configureSmallItemsListHeaderViewStyle(view, widthInDp.toFloat())
        val titleView = view.findViewById<TextView>(R.id.m_list_group_title)
        return NewsGridHeaderItemViewHolder(view, titleView)
    }

    private fun createFeedHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        // Same width-based styling, with the feed title style.
        val widthInDp = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_feed_title_header, parent, false)

        configureFeedHeaderViewStyle(view, widthInDp.toFloat())

        val titleView = view.findViewById<TextView>(R.id.m_news_list_feed_header_title)
        return NewsGridHeaderItemViewHolder(view, titleView)
    }

    /**
     * Looks up every subview by id in whichever layout was inflated; views that layout lacks come
     * back null and go into nullable holder fields. Kicker, title and date are non-null fields, so
     * every article layout has to contain them for the holder to be built.
     */
    private fun createViewHolderFromLayout(layoutRes: Int, parent: ViewGroup?): NewsGridArticleItemViewHolder {
        val widthInDp = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(layoutRes, parent, false)

        val articleImageView = view.findViewById<ImageView>(R.id.m_news_image)
        val articleKickerTextView = view.findViewById<TextView>(R.id.m_news_kicker)
        val articleKickerContainerView = view.findViewById<View>(R.id.m_news_kicker_container)
        val articleTitleTextView = view.findViewById<TextView>(R.id.m_news_title)
        val articleDateTextView = view.findViewById<TextView>(R.id.m_news_date)
        val articleDateTextViewWideNoAccess = view.findViewById<TextView>(R.id.m_news_date_wide_no_access)
        val articleSummaryView = view.findViewById<TextView>(R.id.m_news_summary)
        val articleTextContainer = view.findViewById<View>(R.id.m_news_text_container)
        val articleVisualBackground = view.findViewById<View>(R.id.m_news_visual_background)
        val articleStatusLabelContainer = view.findViewById<View>(R.id.m_news_status_label_container)
        val articleStatusLabelTextView = view.findViewById<TextView>(R.id.m_news_status_label)
        val articleStatusLabelOnlyTextView = view.findViewById<TextView>(R.id.m_news_text_status_label)
        val articleBylineTextView = view.findViewById<TextView>(R.id.m_news_byline)
        val noAccessIndicatorImageView = view.findViewById<ImageView>(R.id.m_news_no_access_indicator)
        val noAccessIndicatorImageViewWide = view.findViewById<ImageView>(R.id.m_news_no_access_indicator_wide)
        // Only layouts with an image view get a loader, which stays tied to that view for the
        // holder's lifetime.
        val imageLoader = if (articleImageView != null) newsFeedFrontImageLoaderFactory.loader(articleImageView) else null
        val topSpacing = view.findViewById<FrameLayout>(R.id.m_news_top_spacing)

        // Every article layout takes its status label style from the small-group-item styles,
        // chosen by the parent width at creation. For example, 320 dp gives the compact one. Bind
        // uses it for the status label shown inline in titles.
        val statusLabelStyle = when (viewFormat(widthInDp.toFloat())) {
            ViewFormat.COMPACT -> cellStyleFactory.smallGroupItemCompactCellStyle
            ViewFormat.REGULAR -> cellStyleFactory.smallGroupItemRegularCellStyle
            ViewFormat.SUPERWIDE -> cellStyleFactory.smallGroupItemSuperwideCellStyle
        }.statusLabelStyle

        return NewsGridArticleItemViewHolder(view, articleImageView, articleKickerTextView, articleKickerContainerView, articleTitleTextView, articleDateTextView, articleDateTextViewWideNoAccess,
                articleSummaryView, articleTextContainer, articleVisualBackground, articleStatusLabelContainer, articleStatusLabelTextView, articleStatusLabelOnlyTextView, articleBylineTextView, noAccessIndicatorImageView, noAccessIndicatorImageViewWide, imageLoader, topSpacing, statusLabelStyle)
    }

    private fun bindBannerAdViewHolder(viewHolder: BannerAdViewHolder, position: Int) {
        // A non-ad payload, a missing provider or a null banner view leave the container empty,
        // but its padding is still set below.
        val newsBannerAd: NewsBannerAd? = listItems?.get(position)?.item as? NewsBannerAd
        if (newsBannerAd != null) {
            val bannerView = frontSectionBannerAdViewProvider?.bannerViewForBanner(newsBannerAd)
            if (bannerView != null) {
                viewHolder.adContainerView.addView(bannerView)
            }
        }

        // Only the first row gets top spacing
        val isOnFirstRow = position == 1
        // Position 0 never counts, in line with isFirstRow, which counts rows from position 1. An
        // ad at position 1 gets the default cell top spacing; every other position gets 0.
        val addTopSpacing = if (isOnFirstRow) context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing) else 0
        // Top padding is rewritten on every bind, so a recycled container moved away from position
        // 1 loses its spacing.
        viewHolder.adContainerView.setPadding(
                viewHolder.adContainerView.paddingLeft,
                addTopSpacing,
                viewHolder.adContainerView.paddingRight,
                viewHolder.adContainerView.paddingBottom
        )
    }

    private fun bindNewsGridHeaderItemViewHolder(viewHolder: NewsGridHeaderItemViewHolder, position: Int) {
        // Header rows must carry their title as a String; any other payload, or a missing list,
        // makes this cast throw.
        val title = listItems?.get(position)?.item as String

        viewHolder.sectionTitle.text = title
    }

    /**
     * Fills an article cell in a fixed order: text visibility, click, image sizing and loading,
     * status label, kicker, title, date, text styles, top spacing, no-access indicator, summary,
     * byline, orientation, then background. Each view is explicitly shown or hidden on every bind,
     * because holders are reused across articles.
     */
    private fun bindNewsGridArticleItemViewHolder(viewHolder: NewsGridArticleItemViewHolder, position: Int) {
        val items = listItems
        // Positions beyond the current list leave the cell as it was.
        if (items == null || position >= items.size) {
            return
        }

        val article = items[position].item as NewsArticle
        // Must match the type getItemViewType returned for this position, since the holder's
        // layout was inflated for that type.
        val type = layouter.getViewTypeForArticle(article)

        // A cell with no kicker, title, summary or date hides its whole text block and shows only
        // the image.
        if (onlyImageHeadline(article)) {
            viewHolder.textContainer?.visibility = View.GONE
        } else {
            viewHolder.textContainer?.visibility = View.VISIBLE
        }

        // The listener is replaced on each bind so it captures the article currently shown.
        viewHolder.itemView.setOnClickListener {
            onClickListener.invoke(article)
        }

        // A placeholder counts only if the layouter allows one for this article and the loader
        // reports one is available; a cell without a loader gets false.
        val placeholderAvailable = layouter.articleIsSuitableForPlaceholderImage(article) && viewHolder.imageLoader?.placeholderIsAvailable() ?: false
        // For example, an article with no URL but an available placeholder still has hasImage
        // true. This flag drives the image view, where the status label goes and which cell style
        // is chosen.
        val hasImage = article.getListImageUrl() != null || placeholderAvailable

        // Side-image cells size their image by aspect ratio. Width and height are zeroed so the
        // percent layout derives them from that ratio.
        if (hasImage && type == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            val imageLayoutParams = viewHolder.imageView?.layoutParams as? PercentRelativeLayout.LayoutParams
            if (imageLayoutParams != null) {
                imageLayoutParams.height = 0
                imageLayoutParams.width = 0
                // Use the image's own aspect ratio, or a default one when its size is unknown
                if (article.imageWidth > 0 && article.imageHeight > 0) {
                    // An 800 x 400 image gives 2.0; converting the width to Float keeps the
                    // fraction, so 300 x 200 gives 1.5 rather than 1.
                    imageLayoutParams.percentLayoutInfo.aspectRatio = article.imageWidth.toFloat() / article.imageHeight
                } else {
                    imageLayoutParams.percentLayoutInfo.aspectRatio = 1.48f
                }
            }
        }

        // The style is chosen from the parent's measured width in dp; a view with no parent gives
        // 0 dp and so a compact style.
        val cellStyle = cellStyle(viewHolder.itemView.parent as? View, article, hasImage)
        val statusLabelColor = article.statusLabelColor()
        val hasStatusLabel = !article.statusLabel.isNullOrEmpty()
        // Checks the URL itself rather than hasImage, so a big cell with a label and no URL falls
        // into this case even when a placeholder is shown. Such a cell also hides its kicker and
        // the label over the image.
        val bigStatusLabelOnly = article.listLayoutStyleType == NewsListCellLayoutStyle.BIG && hasStatusLabel && article.getListImageUrl().isNullOrEmpty()

        // Standalone label text appears in two cases: the big case above, or a small cell with no
        // image at all and a label.
        val showsStatusLabelOnly = when {
            bigStatusLabelOnly -> true
            article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !hasImage && hasStatusLabel -> true
            else -> false
        }
        if (!showsStatusLabelOnly) {
            viewHolder.statusLabelOnlyTextView?.visibility = View.GONE
        } else {
            viewHolder.statusLabelOnlyTextView?.visibility = View.VISIBLE
            viewHolder.statusLabelOnlyTextView?.text = article.statusLabel
        }
        // For example, a big cell with a label and a placeholder but no URL shows the standalone
        // text, not the label over the image.
        if (hasStatusLabel && hasImage && !bigStatusLabelOnly) {
            viewHolder.statusLabelBackground?.visibility = View.VISIBLE
            // Alpha 230 out of 255 makes the label background slightly translucent over the image.
            viewHolder.statusLabelBackground?.setBackgroundColor(ColorUtils.setAlphaComponent(statusLabelColor, 230))
            viewHolder.statusLabelView?.text = article.statusLabel
        } else {
            viewHolder.statusLabelBackground?.visibility = View.GONE
        }

        viewHolder.imageView?.apply {
            // The loader is invalidated first, including for cells that end up hiding the image.
            viewHolder.imageLoader?.invalidate()

            if (hasImage) {
                visibility = View.VISIBLE
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A real URL takes precedence; otherwise hasImage was true only because of the
                // placeholder.
                if (article.getListImageUrl() != null) {
                    viewHolder.imageLoader?.loadArticleFrontImage(article)
                } else {
                    viewHolder.imageLoader?.loadPlaceholder()
                }
            } else {
                visibility = View.GONE
            }
        }

        val kicker = article.kicker
        // The kicker is hidden in the big standalone-label case even when the article has one.
        if (kicker.isNullOrEmpty() || bigStatusLabelOnly) {
            viewHolder.kickerView.visibility = View.GONE
            viewHolder.kickerContainer?.visibility = View.GONE
        } else {
            viewHolder.kickerView.visibility = View.VISIBLE
            viewHolder.kickerView.text = article.kicker
            viewHolder.kickerContainer?.visibility = View.VISIBLE
        }

        val articleTitle = article.title
        if (!articleTitle.isNullOrEmpty()) {
            // Full-width text cells draw the title in white whatever their style says.
            val textColor = if (type == ViewType.FULL_WIDTH_TEXT) {
                Color.WHITE
            } else {
                cellStyle.titleStyle.color
            }
            // These three types put the status label inline, in front of the title, styled with
            // the holder's status label style, instead of using a separate label view.
            if (type === ViewType.SMALL_LEFT_RIGHT_IMAGE || type === ViewType.SMALL_LIST || type === ViewType.FULL_WIDTH_TEXT) {
                val builder = SpannableStringBuilder()
                if (!article.statusLabel.isNullOrEmpty()) {
                    val statusLabelColor = article.nonTransparentStatusLabelColor(cellStyle.titleStyle.color)
                    val statusLabelSpannable = SpannableString(article.statusLabel)
                    // Three spans cover the whole label: typeface, absolute size and color. The
                    // style's textSizeSP value goes through the dp-to-pixel helper to give the
                    // absolute size.
                    statusLabelSpannable.setSpan(CustomTypefaceSpan(viewHolder.statusLabelStyle.typeface), 0, statusLabelSpannable.length, 0)
                    statusLabelSpannable.setSpan(
                        AbsoluteSizeSpan(
                            Helpers.convertDpToPixels(context, viewHolder.statusLabelStyle.textSizeSP).toInt()
                        ), 0, statusLabelSpannable.length, 0)
                    statusLabelSpannable.setSpan(ForegroundColorSpan(statusLabelColor), 0, statusLabelSpannable.length, 0)
                    builder.append(statusLabelSpannable)
                    // A space separates the label from the title.
                    builder.append(" ")
                }

                val titleSpannable = SpannableString(articleTitle)
                titleSpannable.setSpan(ForegroundColorSpan(textColor), 0, titleSpannable.length, 0)
                builder.append(titleSpannable)
                viewHolder.titleView.visibility = View.VISIBLE
                viewHolder.titleView.setText(builder, TextView.BufferType.SPANNABLE)
            } else {
                // Other types get plain text, so their title color comes only from
                // configureArticleViewStyle, which runs later in this bind.
                viewHolder.titleView.text = article.title
            }

            viewHolder.titleView.visibility = View.VISIBLE
        } else {
            // Hidden when the article has no title
            viewHolder.titleView.visibility = View.GONE
        }

        // Both date views get the same text; adjustDatePositionForWideNoAccessIndicator later
        // decides which one stays visible.
        val hasDate = article.date != null

        if (hasDate) {
            viewHolder.dateView.visibility = View.VISIBLE
            viewHolder.dateViewWideNoAccess?.visibility = View.VISIBLE

            val formattedDate = articleDateFormatter.formatDate(article)
            viewHolder.dateView.text = formattedDate
            viewHolder.dateViewWideNoAccess?.text = formattedDate
        } else {
            viewHolder.dateView.visibility = View.GONE
            viewHolder.dateViewWideNoAccess?.visibility = View.GONE
        }

        // Applies fonts, sizes and colors to each view. In the inline-label types, the span colors
        // set above still take precedence over the TextView color.
        configureArticleViewStyle(viewHolder, article, cellStyle, type.ordinal)

        val listLayoutStyleType = article.listLayoutStyleType
        // The spacing depends on the row, so it is recomputed on every bind.
        setTopMargin(viewHolder, cellStyle, listLayoutStyleType, type, position)
        val isOverlay = type == ViewType.RIGHT_IMAGE_OVERLAY || type == ViewType.TOP_IMAGE_OVERLAY

        // The indicator is considered only for articles without metered access whose style names
        // an asset. If no asset pack is loaded, the callback never runs and the indicator and date
        // views keep their previous state.
        if ((article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.NO_ACCESS) && cellStyle.noAccessItemAsset != null) {
            AssetPackHolder.assetPack?.getDrawable(cellStyle.noAccessItemAsset!!) {
                if (it != null) {
                    // Wide or square indicator asset
                    val aspect = it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat()
                    // For example, a 120 x 40 drawable gives 3.0 and is wide; a 48 x 48 drawable
                    // gives 1.0 and is square.
                    val isWide = aspect > 1.2f

                    if (isWide) {
                        val layoutParams = viewHolder.noAccessIndicatorWideImageView?.layoutParams

                        // The wide indicator's height follows the kicker size: a 16 sp kicker
                        // gives 13.6 dp. The width then keeps the drawable's ratio, so a ratio of
                        // 3 makes it three times as wide as it is tall.
                        val heightDp = 0.85f * cellStyle.kickerStyle.textSizeSP
                        val heightPixels = Helpers.convertDpToPixels(context, heightDp).toInt()

                        layoutParams?.height = heightPixels
                        layoutParams?.width = (heightPixels * aspect).toInt()
                        viewHolder.noAccessIndicatorWideImageView?.setImageDrawable(it)
                        viewHolder.noAccessIndicatorWideImageView?.visibility = View.VISIBLE
                        viewHolder.noAccessIndicatorImageView?.visibility = View.GONE
                    } else {
                        val layoutParams = viewHolder.noAccessIndicatorImageView?.layoutParams

                        val paddingFactor = 1.15f
                        // The square indicator is the converted kicker size scaled by 1.15; if
                        // that converts to 20 px, the indicator is 23 px square.
                        val sizePixels = (Helpers.convertDpToPixels(context, cellStyle.kickerStyle.textSizeSP) * paddingFactor).toInt()

                        layoutParams?.height = sizePixels
                        layoutParams?.width = sizePixels
                        viewHolder.noAccessIndicatorImageView?.setImageDrawable(it)
                        viewHolder.noAccessIndicatorImageView?.visibility = View.VISIBLE
                        viewHolder.noAccessIndicatorWideImageView?.visibility = View.GONE
                    }

                    // In overlay cells, a wide indicator moves the date to the alternate date
                    // view.
                    adjustDatePositionForWideNoAccessIndicator(hasDate, viewHolder, isOverlay, isWide)
                } else {
                    // Asset is missing
                    viewHolder.noAccessIndicatorImageView?.visibility = View.GONE
                    viewHolder.noAccessIndicatorWideImageView?.visibility = View.GONE
                    adjustDatePositionForWideNoAccessIndicator(hasDate, viewHolder, isOverlay, false)
                }
            }
        } else {
            viewHolder.noAccessIndicatorImageView?.visibility = View.GONE
            viewHolder.noAccessIndicatorWideImageView?.visibility = View.GONE
            // Still resets the date views, so a reused cell does not keep the alternate date from
            // a previous article.
            adjustDatePositionForWideNoAccessIndicator(hasDate, viewHolder, isOverlay, false)
        }

        viewHolder.summaryView?.apply {
            val headlineSummary = article.getHeadlineSummary()
            // Overlay layouts never show the summary, even when the article has one.
            if (headlineSummary.isNullOrEmpty() || type == ViewType.TOP_IMAGE_OVERLAY || type == ViewType.RIGHT_IMAGE_OVERLAY) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                text = article.getHeadlineSummary()
            }
        }

        // Only a null byline hides the view; an empty string leaves it visible with no text.
        if (article.byline != null) {
            viewHolder.bylineTextView?.apply {
                visibility = View.VISIBLE
                text = article.byline
            }
        } else {
            viewHolder.bylineTextView?.visibility = View.GONE
        }

        // Both final steps depend on the type and overwrite state left by a previous article.
        adjustLayoutOrientation(article, viewHolder, type)
        adjustBackgroundColor(article, cellStyle, viewHolder, type)
    }

    /**
     * Converts the view's measured width to dp and delegates; a null view gives 0 dp, which falls
     * in COMPACT.
     */
    private fun cellStyle(view: View?, article: NewsArticle, hasImage: Boolean): NewsListCellStyle {
        return cellStyle(Helpers.convertPixelsToDp(context, view?.measuredWidth?.toFloat() ?: 0f), article, hasImage)
    }

    /**
     * The first match wins. BIG splits on hasImage; FEATURED, SMALL_GROUP_ITEM and FULL_WIDTH_TEXT
     * depend only on width; small side-image items come next; everything else falls to the small
     * styles, where only compact has a separate no-image style. For example, a SMALL article with
     * a LEFT image at 600 dp gets smallLeftRightItemRegularStyle, while one with no side position
     * and no image at 400 dp gets smallCompactNoImageCellStyle.
     */
    private fun cellStyle(windowWidth: Float, article: NewsArticle, hasImage: Boolean): NewsListCellStyle {
        val viewFormat = viewFormat(windowWidth)
        val listLayoutStyleType = article.listLayoutStyleType
        val imagePosition = article.getImagePosition()

        val isSmallLeftRightImageStyleType = listLayoutStyleType == NewsListCellLayoutStyle.SMALL && (imagePosition == NewsArticle.ImagePosition.LEFT || imagePosition == NewsArticle.ImagePosition.RIGHT)

        return when {
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.BIG && hasImage -> cellStyleFactory.bigCompactImageCellStyle
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.BIG && !hasImage -> cellStyleFactory.bigCompactNoImageCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.BIG && hasImage -> cellStyleFactory.bigRegularImageCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.BIG && !hasImage -> cellStyleFactory.bigRegularNoImageCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.BIG && hasImage -> cellStyleFactory.bigSuperwideImageCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.BIG && !hasImage -> cellStyleFactory.bigSuperwideNoImageCellStyle
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredSuperwideCellStyle
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemSuperwideCellStyle
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemSuperwideCellStyle
            viewFormat == ViewFormat.COMPACT && isSmallLeftRightImageStyleType -> cellStyleFactory.smallLeftRightItemCompactStyle
            viewFormat == ViewFormat.REGULAR && isSmallLeftRightImageStyleType -> cellStyleFactory.smallLeftRightItemRegularStyle
            viewFormat == ViewFormat.SUPERWIDE && isSmallLeftRightImageStyleType -> cellStyleFactory.smallLeftRightItemSuperwideStyle
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !hasImage -> cellStyleFactory.smallCompactNoImageCellStyle
            viewFormat == ViewFormat.COMPACT -> cellStyleFactory.smallCompactCellStyle
            viewFormat == ViewFormat.REGULAR -> cellStyleFactory.smallRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE -> cellStyleFactory.smallSuperwideCellStyle
            else -> cellStyleFactory.smallCompactCellStyle
        }
    }

    /**
     * The article's own kicker color wins unless it is transparent, which counts as unset.
     */
    private fun kickerColor(article: NewsArticle, cellStyle: NewsListCellStyle): Int {
        return if (article.kickerColor() != Color.TRANSPARENT) {
            article.kickerColor()
        } else {
            cellStyle.kickerStyle.color
        }
    }

    /**
     * Small list cells style their title and date with the list-item styles instead of the regular
     * title and date styles. They skip summary, byline and status label styling.
     */
    private fun configureSmallListViewStyle(viewHolder: NewsGridArticleItemViewHolder, cellStyle: NewsListCellStyle, article: NewsArticle) {
        val itemView = viewHolder.itemView

        // Looks the background up by id and expects the small list layout to contain it.
        // adjustBackgroundColor sets it again at the end of the bind.
        val articleVisualBackgroundView = itemView.findViewById<View>(R.id.m_news_visual_background)
        articleVisualBackgroundView.setBackgroundColor(cellStyle.visualBackgroundColor)

        val articleTitleTextView = itemView.findViewById<TextView>(R.id.m_news_title)
        applyTextViewStyle(articleTitleTextView, cellStyle.listItemTitleStyle)

        val articleDateTextView = itemView.findViewById<TextView>(R.id.m_news_date)
        applyTextViewStyle(articleDateTextView, cellStyle.listItemDateStyle)

        val articleKickerTextView = itemView.findViewById<TextView>(R.id.m_news_kicker)
        // An unset (transparent) kicker color falls back to the style's, as for the other cells.
        val kickerColorOverride = if (article.kickerColor() != Color.TRANSPARENT) article.kickerColor() else null
        applyTextViewStyle(articleKickerTextView, cellStyle.kickerStyle, kickerColorOverride)
    }

    /**
     * Styles each subview the inflated layout has and skips the ones it lacks. The type arrives as
     * an ordinal and is compared against ViewType ordinals.
     */
    private fun configureArticleViewStyle(viewHolder: NewsGridArticleItemViewHolder, article: NewsArticle, cellStyle: NewsListCellStyle, type: Int) {
        if (type == ViewType.SMALL_LIST.ordinal) {
            configureSmallListViewStyle(viewHolder, cellStyle, article)
            return
        }

        val itemView = viewHolder.itemView
        val kickerColorOverride = if (article.kickerColor() != Color.TRANSPARENT) article.kickerColor() else null

        val articleKickerTextView = itemView.findViewById<TextView>(R.id.m_news_kicker)
        applyTextViewStyle(articleKickerTextView, cellStyle.kickerStyle, kickerColorOverride)
        val statusLabelTextView = itemView.findViewById<TextView?>(R.id.m_news_text_status_label)
        if (statusLabelTextView != null) {
            applyTextViewStyle(statusLabelTextView, cellStyle.statusLabelStyle, article.nonTransparentStatusLabelColor(cellStyle.statusLabelStyle.color))
        }
        // A cell with a kicker container shows the kicker as white text on a block in the kicker
        // color, so the text color is forced to white after styling.
        val articleKickerContainer = itemView.findViewById<View?>(R.id.m_news_kicker_container)
        if (articleKickerContainer != null) {
            articleKickerContainer.setBackgroundColor(kickerColor(article, cellStyle))
            articleKickerTextView.setTextColor(Color.WHITE)
        }
        val statusLabelView = itemView.findViewById<TextView?>(R.id.m_news_status_label)
        if (statusLabelView != null) {
            // The status label drawn over the image uses the overlay style.
            applyTextViewStyle(statusLabelView, cellStyle.statusLabelOverlayStyle)
        }

        val articleTitleTextView = itemView.findViewById<TextView>(R.id.m_news_title)
        // Title and date in full-width text cells are forced to white, matching the white title
        // spans set in bind.
        if (type == ViewType.FULL_WIDTH_TEXT.ordinal) {
            applyTextViewStyle(articleTitleTextView, cellStyle.titleStyle, Color.WHITE)
        } else {
            applyTextViewStyle(articleTitleTextView, cellStyle.titleStyle)
        }
        // Overlay types override the title color with white after the style has been applied.
        if (type == ViewType.TOP_IMAGE_OVERLAY.ordinal || type == ViewType.RIGHT_IMAGE_OVERLAY.ordinal) {
            articleTitleTextView.setTextColor(Color.WHITE)
        }

        val articleBylineTextView = itemView.findViewById<TextView?>(R.id.m_news_byline)
        if (articleBylineTextView != null) {
            applyTextViewStyle(articleBylineTextView, cellStyle.bylineStyle)
        }

        val articleDateTextView = itemView.findViewById<TextView>(R.id.m_news_date)
        val articleDateTextViewWideNoAccess = itemView.findViewById<TextView>(R.id.m_news_date_wide_no_access)
        if (type == ViewType.FULL_WIDTH_TEXT.ordinal) {
            applyTextViewStyle(articleDateTextView, cellStyle.dateStyle, Color.WHITE)
        } else {
            applyTextViewStyle(articleDateTextView, cellStyle.dateStyle)
        }
        if (articleDateTextViewWideNoAccess != null) {
            // The alternate date view gets the plain date style, without the white override used
            // for full-width text.
            applyTextViewStyle(articleDateTextViewWideNoAccess, cellStyle.dateStyle)
        }

        val articleSummaryView = itemView.findViewById<TextView>(R.id.m_news_summary)
        if (articleSummaryView != null) {
            applyTextViewStyle(articleSummaryView, cellStyle.summaryStyle)
        }
    }

    /**
     * Returns true only when kicker, title, headline summary and date are all absent; any one of
     * them keeps the text block visible.
     */
    private fun onlyImageHeadline(article: NewsArticle): Boolean {
        if (!article.kicker.isNullOrEmpty()) {
            return false
        }

        if (!article.title.isNullOrEmpty()) {
            return false
        }

        if (!article.getHeadlineSummary().isNullOrEmpty()) {
            return false
        }

        return article.date == null
    }

    /**
     * Changes only SMALL_LEFT_RIGHT_IMAGE cells. The casts expect both views to exist with
     * PercentRelativeLayout params; image positions other than LEFT and RIGHT leave the rules as
     * they were.
     */
    private fun adjustLayoutOrientation(article: NewsArticle, viewHolder: NewsGridArticleItemViewHolder, type: ViewType) {
        // Place the image on the article's image side and the text on the other side
        if (type == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            when (article.getImagePosition()) {
                NewsArticle.ImagePosition.LEFT -> {
                    val textContainerLayoutParams = viewHolder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageViewLayoutParams = viewHolder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                    viewHolder.textContainer?.apply {
                        // Left image: the spacing goes on the text's left edge and its right
                        // padding is cleared.
                        setPadding(this@NewsListAdapter.context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(), paddingTop, 0, paddingBottom)
                    }
                    // Each side adds one rule and removes the opposite one, so a view reused from
                    // the other orientation is reset.
                    textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)

                    imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    imageViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                NewsArticle.ImagePosition.RIGHT -> {
                    val textContainerLayoutParams = viewHolder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageViewLayoutParams = viewHolder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                    viewHolder.textContainer?.apply {
                        // Right image: mirrors the left case, with the spacing on the text's right
                        // edge.
                        setPadding(0, paddingTop, this@NewsListAdapter.context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(), paddingBottom)
                    }
                    textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                    imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    imageViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                else -> {}
            }
        }
    }

    /**
     * Sets the height of the spacer frame above the cell content. A first row may use the style's
     * custom padding in dp; a SMALL first row gets the vertical spacing; SMALL and
     * SMALL_GROUP_ITEM cells get 0 otherwise; every other layout gets the default spacing. For
     * example, a SMALL_GROUP_ITEM first row without custom padding gets 0, and a BIG cell in row
     * two gets the default.
     */
    private fun setTopMargin(viewHolder: NewsGridArticleItemViewHolder, cellStyle: NewsListCellStyle, listLayoutStyleType: NewsListCellLayoutStyle, type: ViewType, position: Int) {
        val isFirstRow = isFirstRow(position, type)
        val topSpacing = viewHolder.topSpacing
        val layoutParams = topSpacing?.layoutParams

        if (isFirstRow && cellStyle.needsToUseCustomTopPaddingOnFirstRow) {
            layoutParams?.height = Helpers.convertDpToPixels(context, cellStyle.firstRowPaddingTop).toInt()
        } else if (listLayoutStyleType == NewsListCellLayoutStyle.SMALL && isFirstRow) {
            layoutParams?.height = context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
        } else if (listLayoutStyleType == NewsListCellLayoutStyle.SMALL || listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
            layoutParams?.height = 0
        } else {
            layoutParams?.height = context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
        }

        // Assigning the params back lays out the new height. A layout without the spacer skips all
        // of this through the null checks.
        topSpacing?.layoutParams = layoutParams
    }

    /**
     * Only full-width text cells can use the article's own background color, and only when it has
     * a color string; every other cell uses the style's color.
     */
    private fun adjustBackgroundColor(article: NewsArticle, cellStyle: NewsListCellStyle, viewHolder: NewsGridArticleItemViewHolder, type: ViewType) {
        if ((type == ViewType.FULL_WIDTH_TEXT) && article.backgroundColorString != null) {
            viewHolder.visualBackground?.setBackgroundColor(article.backgroundColor())
        } else {
            viewHolder.visualBackground?.setBackgroundColor(cellStyle.visualBackgroundColor)
        }
    }

    /**
     * Without a date, both date views stay hidden as bind left them. Otherwise the alternate date
     * view is used only in overlay cells with a wide indicator, and every other case shows the
     * regular one.
     */
    private fun adjustDatePositionForWideNoAccessIndicator(hasDate: Boolean, viewHolder: NewsGridArticleItemViewHolder, isOverlay: Boolean, isWide: Boolean) {
        if (!hasDate) return

        if (isOverlay && isWide) {
            viewHolder.dateView.visibility = View.GONE
            viewHolder.dateViewWideNoAccess?.visibility = View.VISIBLE
        } else {
            viewHolder.dateView.visibility = View.VISIBLE
            viewHolder.dateViewWideNoAccess?.visibility = View.GONE
        }
    }

    /**
     * Full-width cells count only position 1 as the first row. Other cells count when (position -
     * 1) / spanCount is below 1: with 2 spans, positions 1 and 2 give 0 and 0.5 and qualify, 3
     * gives 1.0 and does not, and 0 gives -0.5 and also counts.
     */
    private fun isFirstRow(position: Int, type: ViewType): Boolean {
        return if (isFullWidthCellViewType(type)) {
            position == 1
        } else {
            ((position - 1).toFloat() / layouter.spanCount) < 1
        }
    }

    /**
     * Buckets a width in dp: up to 500 is COMPACT, up to 900 is REGULAR, and anything wider is
     * SUPERWIDE. For example, 500 stays compact and 901 is superwide.
     */
    private fun viewFormat(windowWidth: Float): ViewFormat {
        return when {
            windowWidth <= 500 -> ViewFormat.COMPACT
            windowWidth <= 900 -> ViewFormat.REGULAR
            else -> ViewFormat.SUPERWIDE
        }
    }

    /**
     * Applies typeface, size in SP, color and all-caps; a null override keeps the style's color.
     * Leading is set as extra line spacing only in FONT mode, keeping the view's current
     * multiplier; other modes leave whatever spacing the recycled view already had.
     */
    private fun applyTextViewStyle(textView: TextView, textViewStyle: TextViewStyle, colorOverride: Int? = null) {
        textView.typeface = textViewStyle.typeface
        textView.setTextSize(textViewStyle.textSizeSP)

        if (textViewStyle.lineHeightMode == LineHeightMode.FONT) {
            textView.setLineSpacing(textViewStyle.leading, textView.lineSpacingMultiplier)
        }
        textView.setTextColor(colorOverride ?: textViewStyle.color)
        textView.isAllCaps = textViewStyle.uppercase
    }

    /**
     * Compact widths get the compact style, while regular and superwide share the regular one. The
     * header background is painted as well as the title.
     */
    private fun configureHeaderViewStyle(view: View, windowWidth: Float) {
        val cellStyle = when (viewFormat(windowWidth)) {
            ViewFormat.COMPACT -> {
                cellStyleFactory.compactCellStyle
            }
            ViewFormat.REGULAR,
            ViewFormat.SUPERWIDE -> {
                cellStyleFactory.regularCellStyle
            }
        }

        view.setBackgroundColor(cellStyle.sectionDividerBackgroundColor)

        val sectionTitleTextView = view.findViewById<TextView>(R.id.m_news_list_header_title)
        applyTextViewStyle(sectionTitleTextView, cellStyle.sectionDividerTitleStyle)
    }

    /**
     * Same width buckets as the section header; only the title is styled, with no background.
     */
    private fun configureSmallItemsListHeaderViewStyle(view: View, windowWidth: Float) {
        val cellStyle = when (viewFormat(windowWidth)) {
            ViewFormat.COMPACT -> {
                cellStyleFactory.compactCellStyle
            }
            ViewFormat.REGULAR,
            ViewFormat.SUPERWIDE -> {
                cellStyleFactory.regularCellStyle
            }
        }

        val sectionTitleTextView = view.findViewById<TextView>(R.id.m_list_group_title)
        applyTextViewStyle(sectionTitleTextView, cellStyle.listGroupTitleStyle)
    }

    /**
     * Same width buckets; only the feed title is styled.
     */
    private fun configureFeedHeaderViewStyle(view: View, windowWidth: Float) {
        val cellStyle = when (viewFormat(windowWidth)) {
            ViewFormat.COMPACT -> {
                cellStyleFactory.compactCellStyle
            }
            ViewFormat.REGULAR,
            ViewFormat.SUPERWIDE -> {
                cellStyleFactory.regularCellStyle
            }
        }

        val sectionTitleTextView = view.findViewById<TextView>(R.id.m_news_list_feed_header_title)
        applyTextViewStyle(sectionTitleTextView, cellStyle.feedTitleStyle)
    }

    /**
     * A feed equal to the stored one is ignored. A null feed replaces a stored one, preloads an
     * empty ad list and passes null items and title to the layouter. The whole list is redrawn
     * with notifyDataSetChanged, since no per-row changes are computed.
     */
    fun setContentWithResponse(newsFeed: NewsFeed?) {
        // Set the new content only if previous feed was not loaded
        // or a new one was received
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed

            // Ads for the whole feed reach the provider before any ad row is bound.
            frontSectionBannerAdViewProvider?.preloadAds(newsFeed?.bannerAds?.toList() ?: listOf())
            listItems = layouter.createListItems(this.newsFeed?.items?.toList(), this.newsFeed?.title)

            notifyDataSetChanged()
        }
    }

    /**
     * Shared by the feed title, section and small-list headers; only the title view is bound.
     */
    class NewsGridHeaderItemViewHolder(itemView: View, val sectionTitle: TextView): RecyclerView.ViewHolder(itemView)

    /**
     * Caches the views found when the holder is created. Nullable fields are views some layouts
     * lack, and statusLabelStyle stays fixed at the style chosen from the width at creation.
     */
    class NewsGridArticleItemViewHolder(
        itemView: View,
        val imageView: ImageView?,
        val kickerView: TextView,
        val kickerContainer: View?,
        val titleView: TextView,
        val dateView: TextView,
        val dateViewWideNoAccess: TextView?,
        val summaryView: TextView?,
        val textContainer: View?,
        val visualBackground: View?,
        val statusLabelBackground: View?,
        val statusLabelView: TextView?,
        val statusLabelOnlyTextView: TextView?,
        val bylineTextView: TextView?,
        val noAccessIndicatorImageView: ImageView?,
        val noAccessIndicatorWideImageView: ImageView?,
        val imageLoader: NewsFeedFrontImageLoader?,
        val topSpacing: FrameLayout?,
        val statusLabelStyle: TextViewStyle
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Used only for row breakers, which binding leaves untouched.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The container is also the item view; banner views are added on bind and removed on recycle.
     */
    class BannerAdViewHolder(val adContainerView: FrameLayout) : RecyclerView.ViewHolder(adContainerView)

    /**
     * Ordinals double as RecyclerView view type ints, which getItemViewType produces and
     * onCreateViewHolder decodes by ordinal.
     */
    enum class ViewType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        BIG_TEXT_ONLY,
        TOP_IMAGE,
        TOP_IMAGE_REDUCED_WIDTH,
        TOP_IMAGE_OVERLAY,
        SMALL_TOP_IMAGE,
        SMALL_LEFT_RIGHT_IMAGE,
        SMALL_LIST,
        BIG_RIGHT_HALF_IMAGE,
        RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        FULL_WIDTH_TEXT,
        AD
    }

    /**
     * Width buckets returned by viewFormat, which drive style selection for headers and cells.
     */
    enum class ViewFormat {
        COMPACT,
        REGULAR,
        SUPERWIDE
    }

    /**
     * The payload is untyped. As the binders cast it, ARTICLE rows hold a NewsArticle, header rows
     * a String and AD rows a NewsBannerAd.
     */
    class NewsListItem(val type: ListItemType, val item: Any)

    /**
     * Row kinds produced by the layouter; getItemViewType maps each kind to a ViewType.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        VISUAL_GROUP_ROW_BREAKER,
        AD
    }
}
