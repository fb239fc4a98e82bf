package fi.selbenix.editions.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;

import java.util.UUID;

/**
 * A page as the reader shows it: a page of the issue, or the page of a slot ad spread, which
 * has a flight and no page. Its index can move when slot ads go in before it.
 */
public class PageViewModel {
	private final Page mPage;
	private final SlotAdFlight mSlotAdFlight;
	private final String mSlotGuid;
	private int mIndexInIssue;

	public PageViewModel(final Page page) {
		mPage = page;
		mSlotAdFlight = null;
		mSlotGuid = null;
		mIndexInIssue = page.getIndexInIssue();
	}

	public PageViewModel(final SlotAdFlight slotAdFlight, final int indexInIssue) {
		mPage = null;
		mSlotAdFlight = slotAdFlight;
		mSlotGuid = UUID.randomUUID().toString();
		mIndexInIssue = indexInIssue;
	}

	public Page getPage() {
		return mPage;
	}

	public SlotAdFlight getSlotAdFlight() {
		return mSlotAdFlight;
	}

	public String getGuid() {
		return mPage != null ? mPage.getGuid() : mSlotGuid;
	}

	public String getTitle() {
		return mPage != null ? mPage.getTitle() : null;
	}

	public String getKicker() {
		return mPage != null ? mPage.getKicker() : null;
	}

	public String getAnalyticsID() {
		return mPage != null ? mPage.getAnalyticsID() : null;
	}

	public String getAdID() {
		return mPage != null ? mPage.getAdID() : null;
	}

	public boolean isAdPage() {
		return mPage == null || mPage.isAdPage();
	}

	public PageOrientation getPageOrientation(final Orientation orientation) {
		return mPage != null ? mPage.getPageOrientation(orientation) : null;
	}

	public int getIndexInIssue() {
		return mIndexInIssue;
	}

	public void incrementIndexInIssue() {
		mIndexInIssue++;
	}

	@Override
	public String toString() {
		return "PageViewModel{indexInIssue=" + mIndexInIssue + ", page=" + mPage + (mSlotAdFlight != null ? ", slotAdFlight=" + mSlotAdFlight : "") + '}';
	}
}
