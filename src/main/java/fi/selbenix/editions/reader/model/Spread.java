/*
 * Models one spread of an issue: up to two pages shown side by side, its position in the issue,
 * and an optional forced page orientation. It is built from JSON (at least one of
 * leftPage/rightPage, plus indexInIssue) and written back with jsonRepresentationInternal. Setting
 * either page also stores this spread on the page, so pages can find their spread. The owning
 * Issue is not serialized and must be attached with setIssue before the thumbnail layout check.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Spread extends BaseModel {
	private Issue mIssue;
	private Page mLeftPage;
	private Page mRightPage;
	/**
	 * INVALID serves as "no forced orientation"; hasForcedPageOrientation tests against it and
	 * serialization omits the key in that case.
	 */
	private Orientation mForcedPageOrientation = Orientation.INVALID;
	private int mIndexInIssue;


	public Spread() {
	}


	public Spread(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);

		// Pages go through the setters so each parsed Page gets its back-reference to this spread.
		if (jsonDictionary.has("leftPage")) {
			setLeftPage(new Page(jsonDictionary.getJSONObject("leftPage")));
		}
		if (jsonDictionary.has("rightPage")) {
			setRightPage(new Page(jsonDictionary.getJSONObject("rightPage")));
		}
		if (jsonDictionary.has("forcedPageOrientation")) {
			mForcedPageOrientation = Orientation.fromInt(jsonDictionary.getInt("forcedPageOrientation"));
		}
		// indexInIssue is required and getInt throws JSONException when it is absent.
		mIndexInIssue = jsonDictionary.getInt("indexInIssue");
	}


	@Override
	public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
		super.awakeFromJSONRepresentation(jsonDictionary);

		if (getLeftPage() != null) {
			getLeftPage().awakeFromJSONRepresentation(jsonDictionary.optJSONObject("leftPage"));
		}
		if (getRightPage() != null) {
			getRightPage().awakeFromJSONRepresentation(jsonDictionary.optJSONObject("rightPage"));
		}
	}


	/**
	 * Prefers the left page; for a single-page spread getFirstPage and getLastPage return the same
	 * page.
	 */
	public Page getFirstPage() {
		if (mLeftPage != null) {
			return mLeftPage;
		}
		else if (mRightPage != null) {
			return mRightPage;
		}
		return null;
	}


	public Orientation getForcedPageOrientation() {
		return mForcedPageOrientation;
	}


	public int getIndexInIssue() {
		return mIndexInIssue;
	}


	public Issue getIssue() {
		return mIssue;
	}


	public Page getLastPage() {
		if (mRightPage != null) {
			return mRightPage;
		}
		else if (mLeftPage != null) {
			return mLeftPage;
		}
		return null;
	}


	public Page getLeftPage() {
		return mLeftPage;
	}


	public int getPageCount() {
		// Returns 2, 1 or throws; a spread with neither page breaks the rule isValidJSON enforces
		// on parsed spreads.
		if (mLeftPage != null && mRightPage != null) {
			return 2;
		}
		else if (mLeftPage != null) {
			return 1;
		}
		else if (mRightPage != null) {
			return 1;
		}
		else {
			throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
		}
	}


	public ArrayList<Page> getPages() {
		ArrayList<Page> pages = new ArrayList<Page>();

		if (mLeftPage != null) {
			pages.add(mLeftPage);
		}
		if (mRightPage != null) {
			pages.add(mRightPage);
		}
		return pages;
	}


	public Page getRightPage() {
		return mRightPage;
	}


	public boolean getShouldUseLandscapeLayoutForThumbnails() {
		// Without an issue the answer is false and an error is logged instead of throwing.
		if (mIssue == null) {
			Log.error("Issue is missing");
			return false;
		}
		// True only for a one-page spread in an issue that uses spread layout, whose page wants
		// fullscreen layout and has a landscape orientation; getPageCount throws if the spread has
		// no pages.
		return getPageCount() == 1 && getIssue().usesSpreadLayout() && getFirstPage().wantsFullscreenLayout() && getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE);
	}


	public boolean hasForcedPageOrientation() {
		return mForcedPageOrientation != Orientation.INVALID;
	}


	@Override
	public boolean isValidJSON(JSONObject jsonDictionary) throws JSONParsingException {
		if (!super.isValidJSON(jsonDictionary)) {
			return false;
		}

		// isNull is true both for a missing key and an explicit JSON null, so a spread is rejected
		// only when neither side holds a page.
		if (jsonDictionary.isNull("leftPage") && jsonDictionary.isNull("rightPage")) {
			Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + jsonDictionary + "'.");
			return false;
		}

		return true;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();

		if (getLeftPage() != null) {
			jsonRepresentation.put("leftPage", getLeftPage().jsonRepresentation());
		}
		if (getRightPage() != null) {
			jsonRepresentation.put("rightPage", getRightPage().jsonRepresentation());
		}
		if (hasForcedPageOrientation()) {
			jsonRepresentation.put("forcedPageOrientation", getForcedPageOrientation().toInt());
		}
		jsonRepresentation.put("indexInIssue", mIndexInIssue);

		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("indexInIssue");
		return requiredKeys;
	}


	public void setForcedPageOrientation(Orientation forcedPageOrientation) {
		mForcedPageOrientation = forcedPageOrientation;
	}


	public void setIndexInIssue(int indexInIssue) {
		this.mIndexInIssue = indexInIssue;
	}


	public void setIssue(Issue mIssue) {
		this.mIssue = mIssue;
	}


	public void setLeftPage(Page leftPage) {
		// The page must be non-null because it immediately receives this spread as its owner.
		mLeftPage = leftPage;
		mLeftPage.setSpread(this);
	}


	public void setRightPage(Page rightPage) {
		mRightPage = rightPage;
		mRightPage.setSpread(this);
	}


	/****************************************************************
	 * Object
	 ***************************************************************/

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Spread@").append(Integer.toHexString(super.hashCode())).append("{");
		builder.append(" indexInIssue=").append(mIndexInIssue);
		builder.append(", leftPage=").append(mLeftPage != null ? mLeftPage.getIndexInIssue() : "none");
		builder.append(", rightPage=").append(mRightPage != null ? mRightPage.getIndexInIssue() : "none");
		builder.append(hasForcedPageOrientation() ?
				", forcedPageOrientation=" + mForcedPageOrientation :
				"");
		builder.append(" }");
		return builder.toString();
	}
}
