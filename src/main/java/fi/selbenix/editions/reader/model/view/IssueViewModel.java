/*
 * Builds the view-layer structure of an issue: one SpreadViewModel per spread and a flat,
 * issue-ordered list of the PageViewModels that those spreads create. Page view models are looked
 * up from the spread view models rather than created separately, so each page has a single view
 * model shared by both lists. addSlotInfos later inserts ad slot spreads and shifts the indices of
 * everything after them. Most other getters delegate to the wrapped Issue.
 */
package fi.selbenix.editions.reader.model.view;

import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IssueViewModel {
	private final Issue mIssue;
	private final List<SpreadViewModel> mSpreads;
	private final List<PageViewModel> mPages;

	public IssueViewModel(final Issue issue) {
		mIssue = issue;
		// Spread view models must be built first, because createPageViewModels searches mSpreads
		// for each page's view model.
		mSpreads = createSpreadViewModels(mIssue.getSpreads(), this);
		mPages = createPageViewModels(mIssue.getPages());
	}

	private List<PageViewModel> createPageViewModels(final List<Page> pages) {
		List<PageViewModel> result = new ArrayList<PageViewModel>();
		for (Page page : pages) {
			PageViewModel pageViewModel = null;
			for (SpreadViewModel spreadViewModel : mSpreads) {
				if ((pageViewModel = spreadViewModel.getPageViewModelForPage(page)) != null) {
					break;
				}
			}
			// Every page of the issue must belong to one of its spreads; otherwise construction
			// fails here.
			if (pageViewModel == null) {
				throw new IllegalStateException("No page view model found for page.");
			}
			result.add(pageViewModel);
		}
		return result;
	}

	private List<SpreadViewModel> createSpreadViewModels(final List<Spread> spreads, final IssueViewModel issueViewModel) {
		List<SpreadViewModel> result = new ArrayList<SpreadViewModel>();
		for (Spread spread : spreads) {
			result.add(new SpreadViewModel(spread, issueViewModel));
		}
		return result;
	}

	/**
	 * Slot info's spreadIndex is the index where the spread would be in the slot visible state. The function assumes
	 * that the given slot infos are in ascending order.
	 */
	public void addSlotInfos(final List<SlotAdInfo> slotAdInfos) {
		int iteration = 0;
		for (SlotAdInfo slotAdInfo : slotAdInfos) {
			// Each earlier insertion shifts later positions by one; for slot infos with
			// spreadIndex 2 and 4, the first is inserted at 2 and the second at 5.
			int correctedSlotSpreadIndex = slotAdInfo.getSpreadIndex() + iteration;
			// The spread currently at the target position must exist, since its first page's index
			// is where the slot's page is inserted in mPages.
			int leftPageIndex = mSpreads.get(correctedSlotSpreadIndex).getFirstPage().getIndexInIssue();
			SpreadViewModel spreadViewModel = new SpreadViewModel(slotAdInfo, correctedSlotSpreadIndex, leftPageIndex, this);

			// Relies on mPages positions equalling page indexInIssue values, so the slot's page
			// takes the displaced page's position.
			mPages.add(leftPageIndex, spreadViewModel.getLeftPage());
			mSpreads.add(correctedSlotSpreadIndex, spreadViewModel);

			// Correct the spreads and pages after the slot spread, not the left page since it's a slot.
			for (int i = correctedSlotSpreadIndex + 1; i < mSpreads.size(); i++) {
				SpreadViewModel spread = mSpreads.get(i);
				// The newly inserted slot spread is at correctedSlotSpreadIndex and is not
				// incremented.
				spread.incrementIndexInIssue();
				for (PageViewModel page : spread.getPages()) {
					page.incrementIndexInIssue();
				}
			}
			iteration++;
		}
	}

	public String getAdSlotName() {
		return mIssue.getAdSlotName();
	}

	public File getAdsContainerPath() {
		return mIssue.getAdsContainerPath();
	}

	public List<Article> getArticlesForToc() {
		List<Article> tocArticles = mIssue.getArticlesForToc();
		// A missing table of contents is returned as an empty list so callers need no null check.
		return tocArticles != null ? tocArticles : new ArrayList<Article>();
	}

	public String getGuid() {
		return mIssue.getGUID();
	}

	public String getID() {
		return mIssue.getID();
	}

	public Issue getIssue() {
		return mIssue;
	}

	public String getProduct() {
		return mIssue.getProduct();
	}

	public String getProductName() {
		return mIssue.getProductName();
	}

	public String getProductTag() {
		return mIssue.getProductTag();
	}

	public SpreadViewModel getSpread(final int spreadIndex) {
		return mSpreads.get(spreadIndex);
	}

	public SpreadViewModel[] getSpreads() {
		// Returns a new array, so changes to it do not affect mSpreads.
		SpreadViewModel[] result = new SpreadViewModel[mSpreads.size()];
		return mSpreads.toArray(result);
	}

	public String getTitle() {
		return mIssue.getTitle();
	}

	public int pageCount() {
		// After addSlotInfos this count includes the inserted slot pages, so it can exceed the
		// issue's own page count.
		return mPages.size();
	}

	public int spreadCount() {
		return mSpreads.size();
	}

	@Override
	public String toString() {
		return "IssueViewModel{" +
				"mIssue=" + mIssue +
				", mSpreads=" + mSpreads +
				", mPages=" + mPages +
				'}';
	}
}
