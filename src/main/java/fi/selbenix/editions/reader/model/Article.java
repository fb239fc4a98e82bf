/*
 * Builds an article in two steps: the constructor keeps the title, the optional texts and the page
 * guids, and resolvePages, which Issue calls after all spreads are read, turns those guids into
 * the issue's Page objects. Only the guids are written back to JSON, never the pages. Validation
 * needs "title" and a non-empty "pageGuids" array.
 */
package fi.selbenix.editions.reader.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article of the table of contents and the pages it is on, named by their guids in the JSON.
 */
public class Article extends BaseModel {
	private final String mTitle;
	private final String mAuthor;
	private final String mKicker;
	private final String mShortDescription;
	/**
	 * Keeps the JSON order; mPages follows the same order and is empty until resolvePages
	 * succeeds.
	 */
	private final ArrayList<String> mPageGuids = new ArrayList<String>();
	private final ArrayList<Page> mPages = new ArrayList<Page>();


	public Article(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);
		mTitle = jsonDictionary.getString("title");
		// isNull is true for a missing key as well as for JSON null, so both give null; any other
		// value is turned into a string by optString.
		mAuthor = jsonDictionary.isNull("author") ? null : jsonDictionary.optString("author");
		mKicker = jsonDictionary.isNull("kicker") ? null : jsonDictionary.optString("kicker");
		mShortDescription = jsonDictionary.isNull("shortDescription") ? null : jsonDictionary.optString("shortDescription");
		JSONArray pageGuids = jsonDictionary.getJSONArray("pageGuids");
		for (int i = 0; i < pageGuids.length(); i++) {
			mPageGuids.add(pageGuids.getString(i));
		}
	}


	/**
	 * Finds the article's pages among the issue's pages. A guid that no page has throws.
	 */
	void resolvePages(List<Page> issuePages) throws JSONParsingException {
		// Clearing first means a repeated call rebuilds the list instead of appending duplicates.
		mPages.clear();
		for (String guid : mPageGuids) {
			Page found = null;
			// Linear search, first match wins: if two issue pages share a guid, the earlier one in
			// the list is used.
			for (Page page : issuePages) {
				if (guid.equals(page.getGuid())) {
					found = page;
					break;
				}
			}
			if (found == null) {
				throw new JSONParsingException("Article '" + mTitle + "' names unknown page '" + guid + "'.");
			}
			mPages.add(found);
		}
	}


	public String getTitle() {
		return mTitle;
	}


	public String getAuthor() {
		return mAuthor;
	}


	public String getKicker() {
		return mKicker;
	}


	public String getShortDescription() {
		return mShortDescription;
	}


	public List<Page> getPages() {
		return mPages;
	}


	/**
	 * Throws IndexOutOfBoundsException before resolvePages has run; after it succeeds the list
	 * holds at least one page, since isValidJSON rejects an empty "pageGuids".
	 */
	public Page getFirstPage() {
		return mPages.get(0);
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		jsonRepresentation.put("title", mTitle);
		// putOpt skips null values, so an author that was null or absent stays absent in the
		// written JSON.
		jsonRepresentation.putOpt("author", mAuthor);
		jsonRepresentation.putOpt("kicker", mKicker);
		jsonRepresentation.putOpt("shortDescription", mShortDescription);
		jsonRepresentation.put("pageGuids", new JSONArray(mPageGuids));
		return jsonRepresentation;
	}


	@Override
	public boolean isValidJSON(JSONObject jsonDictionary) throws JSONParsingException {
		if (!super.isValidJSON(jsonDictionary)) {
			return false;
		}
		// optJSONArray gives null when the value is not an array, so both a non-array and an empty
		// array fail validation.
		JSONArray pageGuids = jsonDictionary.optJSONArray("pageGuids");
		return pageGuids != null && pageGuids.length() > 0;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("title");
		requiredKeys.add("pageGuids");
		return requiredKeys;
	}
}
