package fi.selbenix.editions.reader.model.view;

import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

/**
 * A spread as the reader shows it: a spread of the issue, or a slot ad spread with one page.
 */
public class SpreadViewModel {
	private final IssueViewModel mIssue;
	private final Spread mSpread;
	private final PageViewModel mLeftPage;
	private final PageViewModel mRightPage;
	private int mIndexInIssue;

	public SpreadViewModel(final Spread spread, final IssueViewModel issue) {
		mIssue = issue;
		mSpread = spread;
		mLeftPage = spread.getLeftPage() != null ? new PageViewModel(spread.getLeftPage()) : null;
		mRightPage = spread.getRightPage() != null ? new PageViewModel(spread.getRightPage()) : null;
		mIndexInIssue = spread.getIndexInIssue();
	}

	public SpreadViewModel(final SlotAdInfo slotAdInfo, final int indexInIssue, final int leftPageIndex, final IssueViewModel issue) {
		mIssue = issue;
		mSpread = null;
		mLeftPage = new PageViewModel(slotAdInfo.getSlotAdFlight(), leftPageIndex);
		mRightPage = null;
		mIndexInIssue = indexInIssue;
	}

	public IssueViewModel getIssue() {
		return mIssue;
	}

	public PageViewModel getLeftPage() {
		return mLeftPage;
	}

	public PageViewModel getRightPage() {
		return mRightPage;
	}

	public PageViewModel getFirstPage() {
		return mLeftPage != null ? mLeftPage : mRightPage;
	}

	public List<PageViewModel> getPages() {
		List<PageViewModel> pages = new ArrayList<PageViewModel>();
		if (mLeftPage != null) {
			pages.add(mLeftPage);
		}
		if (mRightPage != null) {
			pages.add(mRightPage);
		}
		return pages;
	}

	/**
	 * The view model of the page, or null when the page is not in this spread.
	 */
	public PageViewModel getPageViewModelForPage(final Page page) {
		for (PageViewModel pageViewModel : getPages()) {
			if (pageViewModel.getPage() == page) {
				return pageViewModel;
			}
		}
		return null;
	}

	public int getIndexInIssue() {
		return mIndexInIssue;
	}

	public void incrementIndexInIssue() {
		mIndexInIssue++;
	}

	/**
	 * True when the spread's last page asks for no ad after it.
	 */
	public boolean noAdsAfter() {
		Page lastPage = mSpread != null ? mSpread.getLastPage() : null;
		return lastPage != null && lastPage.isNoAdsAfter();
	}

	@Override
	public String toString() {
		return "SpreadViewModel{indexInIssue=" + mIndexInIssue + ", left=" + mLeftPage + ", right=" + mRightPage + '}';
	}
}
