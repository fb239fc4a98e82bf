/*
 * Builds one page from its JSON: a required guid and indexInIssue, optional texts and flags, and
 * an optional list of page orientations. The page reaches its issue only through the spread it is
 * linked to with setSpread, and the page orientations are linked back to it in
 * awakeFromJSONRepresentation. jsonRepresentationInternal writes everything back, including
 * adLoaded, which can change after loading through its setter.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue, with a page orientation for each orientation it can be shown in. An ad
 * page has an adID and no content of its own.
 */
public class Page extends BaseModel {
	/**
	 * Null until setSpread is called; while it is null, getIssue returns null.
	 */
	private Spread mSpread;
	private String mGuid;
	private int mIndexInIssue;
	private String mTitle;
	private String mKicker;
	private String mAnalyticsID;
	private String mAdID;
	private boolean mAdLoaded;
	private boolean mNoAdsAfter;
	private boolean mWantsFullscreenLayout;
	private final ArrayList<PageOrientation> mPageOrientations = new ArrayList<PageOrientation>();


	public Page(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);

		mGuid = jsonDictionary.getString("guid");
		// getInt throws JSONException when the value cannot be read as an int.
		mIndexInIssue = jsonDictionary.getInt("indexInIssue");
		mTitle = optString(jsonDictionary, "title");
		mKicker = optString(jsonDictionary, "kicker");
		mAnalyticsID = optString(jsonDictionary, "analyticsID");
		// Whether this is an ad page depends only on this value: a missing key or JSON null both
		// mean it is not an ad page.
		mAdID = optString(jsonDictionary, "adID");
		// Defaults to false and can be changed later through setAdLoaded; the current value is
		// persisted.
		mAdLoaded = jsonDictionary.optBoolean("adLoaded", false);
		mNoAdsAfter = jsonDictionary.optBoolean("noAdsAfter", false);
		mWantsFullscreenLayout = jsonDictionary.optBoolean("wantsFullscreenLayout", false);
		// Optional: without the key the list stays empty, and getPageOrientation then returns null
		// for every orientation.
		if (jsonDictionary.has("pageOrientations")) {
			JSONArray orientationsArray = jsonDictionary.getJSONArray("pageOrientations");
			for (JSONObject orientationDict : BaseModel.jsonObjectArray(orientationsArray)) {
				mPageOrientations.add(new PageOrientation(orientationDict));
			}
		}
	}


	private static String optString(JSONObject jsonDictionary, String key) {
		return jsonDictionary.isNull(key) ? null : jsonDictionary.optString(key);
	}


	@Override
	public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
		super.awakeFromJSONRepresentation(jsonDictionary);
		for (PageOrientation pageOrientation : mPageOrientations) {
			// Each orientation gets its back reference to this page only here, so before this pass
			// runs the orientations are not linked to the page.
			pageOrientation.setPage(this);
		}
	}


	public String getGuid() {
		return mGuid;
	}


	public int getIndexInIssue() {
		return mIndexInIssue;
	}


	public String getTitle() {
		return mTitle;
	}


	public String getKicker() {
		return mKicker;
	}


	public String getAnalyticsID() {
		return mAnalyticsID;
	}


	public String getAdID() {
		return mAdID;
	}


	public boolean isAdPage() {
		// True for any non-null adID, including an empty string.
		return mAdID != null;
	}


	public boolean isAdLoaded() {
		return mAdLoaded;
	}


	public void setAdLoaded(boolean adLoaded) {
		mAdLoaded = adLoaded;
	}


	public boolean isNoAdsAfter() {
		return mNoAdsAfter;
	}


	public boolean wantsFullscreenLayout() {
		return mWantsFullscreenLayout;
	}


	public Spread getSpread() {
		return mSpread;
	}


	public void setSpread(Spread spread) {
		mSpread = spread;
	}


	public Issue getIssue() {
		return mSpread != null ? mSpread.getIssue() : null;
	}


	public ArrayList<PageOrientation> getPageOrientations() {
		return mPageOrientations;
	}


	/**
	 * The first page orientation for the orientation, or null when the page has none.
	 */
	public PageOrientation getPageOrientation(Orientation orientation) {
		for (PageOrientation pageOrientation : mPageOrientations) {
			if (pageOrientation.getOrientation() == orientation) {
				return pageOrientation;
			}
		}
		return null;
	}


	public boolean hasPageOrientationForOrientation(Orientation orientation) {
		// Relies on the same first-match search, so it is true when at least one orientation
		// matches.
		return getPageOrientation(orientation) != null;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();

		jsonRepresentation.put("guid", mGuid);
		jsonRepresentation.put("indexInIssue", mIndexInIssue);
		jsonRepresentation.putOpt("title", mTitle);
		jsonRepresentation.putOpt("kicker", mKicker);
		jsonRepresentation.putOpt("analyticsID", mAnalyticsID);
		jsonRepresentation.putOpt("adID", mAdID);
		jsonRepresentation.put("adLoaded", mAdLoaded);
		jsonRepresentation.put("noAdsAfter", mNoAdsAfter);
		jsonRepresentation.put("wantsFullscreenLayout", mWantsFullscreenLayout);
		JSONArray orientationsArray = new JSONArray();
		for (PageOrientation pageOrientation : mPageOrientations) {
			orientationsArray.put(pageOrientation.jsonRepresentation());
		}
		// Written even when empty, so reloading a page that had no orientations gives the same
		// empty list.
		jsonRepresentation.put("pageOrientations", orientationsArray);

		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		// All other keys are optional and fall back to null or false when missing.
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("guid");
		requiredKeys.add("indexInIssue");
		return requiredKeys;
	}


	@Override
	public String toString() {
		// The adID part is added only for ad pages; super.hashCode is the identity hash.
		return "Page@" + Integer.toHexString(super.hashCode()) + "{ indexInIssue=" + mIndexInIssue + ", guid='" + mGuid + '\'' +
				(mAdID != null ? ", adID='" + mAdID + '\'' : "") + " }";
	}
}
