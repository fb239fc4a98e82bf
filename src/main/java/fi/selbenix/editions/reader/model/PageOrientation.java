/*
 * Wraps one orientation-specific rendering of a page, parsed from and written back to a JSON
 * dictionary through the BaseModel hooks. The constructor reads the required orientation, file
 * reference and page size, plus optional original size, thumbnails, links and crosswords;
 * jsonRepresentationInternal writes the same keys back. The owning Page is not part of the JSON
 * and is attached afterwards through setPage. Links and crosswords can also be replaced later from
 * a ContentData object with setContentData.
 */
package fi.selbenix.editions.reader.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOrientation extends BaseModel {
	private ArrayList<ContentDataLink> links;
	private Orientation mOrientation;
	private CrosswordsPageModel mCrosswords;
	private Page mPage;
	private PageFileReference mPageFileReference;
	private Size mPageSize;
	private Size mOriginalPageSize;
	private ArrayList<Thumbnail> mThumbnails;


	public PageOrientation() {
	}


	public PageOrientation(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);

		// The three required keys are read with getInt/getJSONObject, which throw JSONException
		// when a key is absent, so these keys match requiredJSONKeys.
		mOrientation = Orientation.fromInt(jsonDictionary.getInt("orientation"));
		mPageFileReference = new PageFileReference(jsonDictionary.getJSONObject("pageFileReference"));
		mPageSize = new Size(jsonDictionary.getJSONObject("pageSize"));
		if (jsonDictionary.has("originalPageSize")) {
			mOriginalPageSize = new Size(jsonDictionary.getJSONObject("originalPageSize"));
		}
		// An empty "thumbnails" or "links" array yields an empty list here, but
		// jsonRepresentationInternal skips empty lists, so after a write and re-read such a field
		// is null rather than empty.
		if (jsonDictionary.has("thumbnails")) {
			JSONArray thumbnailsArray = jsonDictionary.getJSONArray("thumbnails");
			ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
			for (JSONObject thumbnailDict : BaseModel.jsonObjectArray(thumbnailsArray)) {
				Thumbnail thumbnail = new Thumbnail(thumbnailDict);
				thumbnails.add(thumbnail);
			}
			mThumbnails = thumbnails;
		}

		if (jsonDictionary.has("links")) {
			JSONArray linksArray = jsonDictionary.getJSONArray("links");
			ArrayList<ContentDataLink> links = new ArrayList<ContentDataLink>();
			for (JSONObject linkDict : BaseModel.jsonObjectArray(linksArray)) {
				ContentDataLink link = new ContentDataLink(linkDict);
				links.add(link);
			}
			this.links = links;
		}
		// Gson is given the whole page dictionary, not only the "crosswords" value, so
		// CrosswordsPageModel fields are matched against the page's top-level keys.
		if (jsonDictionary.has("crosswords")) {
			Gson gson = new GsonBuilder().create();
			Type crosswordType = new TypeToken<CrosswordsPageModel>() {
			}.getType();
			JsonParser parser = new JsonParser();
			JsonObject crosswordObject = (JsonObject) parser.parse(jsonDictionary.toString());
			try {
				mCrosswords = gson.fromJson(crosswordObject, crosswordType);
			}
			catch (Exception e) {
				Log.debug("Error parsing crosswords: " + e);
				mCrosswords = null;
			}

		}
	}


	public CrosswordsPageModel getCrosswords() {
		return mCrosswords;
	}


	public ArrayList<ContentDataLink> getLinks() {
		return links;
	}


	public Orientation getOrientation() {
		return mOrientation;
	}


	public Size getOriginalPageSize() {
		return mOriginalPageSize;
	}


	/**
	 * The page is never read from or written to JSON; it stays null until setPage is called.
	 */
	public Page getPage() {
		return mPage;
	}


	public PageFileReference getPageFileReference() {
		return mPageFileReference;
	}


	public Size getPageSize() {
		return mPageSize;
	}


	public ArrayList<Thumbnail> getThumbnails() {
		return mThumbnails;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		// The parent's keys go in first and this class adds its own to the same object;
		// orientation, file reference and page size are dereferenced without checks, so they must
		// be set before serializing.
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();

		jsonRepresentation.put("orientation", mOrientation.toInt());
		jsonRepresentation.put("pageFileReference", mPageFileReference.jsonRepresentation());
		jsonRepresentation.put("pageSize", mPageSize.jsonRepresentation());
		if (mOriginalPageSize != null) {
			jsonRepresentation.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
		}
		if (mThumbnails != null && mThumbnails.size() > 0) {
			JSONArray thumbnailsArray = new JSONArray();
			for (Thumbnail thumbnail : mThumbnails) {
				thumbnailsArray.put((thumbnail.jsonRepresentation()));
			}
			jsonRepresentation.put("thumbnails", thumbnailsArray);
		}

		if (links != null && links.size() > 0) {
			JSONArray linksArray = new JSONArray();
			for (ContentDataLink link : links) {
				linksArray.put((link.jsonRepresentation()));
			}
			jsonRepresentation.put("links", linksArray);
		}

		// Only the list from getCrosswords() is written, as a JSON array under "crosswords", which
		// is the key the constructor's Gson parse reads back.
		if (mCrosswords != null) {
			Gson gson = new GsonBuilder().create();
			JSONArray jsonCrosswords = new JSONArray(gson.toJson(mCrosswords.getCrosswords()));
			jsonRepresentation.put("crosswords", jsonCrosswords);
		}

		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		// Extends the parent's list of required keys with the three keys the constructor reads
		// unconditionally.
		ArrayList<String> requiredKeys = super.requiredJSONKeys();

		requiredKeys.add("orientation");
		requiredKeys.add("pageFileReference");
		requiredKeys.add("pageSize");

		return requiredKeys;
	}


	public void setContentData(ContentData contentData) {
		// A null ContentData leaves the current links and crosswords untouched; otherwise both are
		// replaced, possibly with null.
		if (contentData != null) {
			this.links = contentData.getLinks();
			this.mCrosswords = contentData.getCrosswords();
		}
	}


	public void setOrientation(Orientation mOrientation) {
		this.mOrientation = mOrientation;
	}


	public void setOriginalPageSize(Size mOriginalPageSize) {
		this.mOriginalPageSize = mOriginalPageSize;
	}


	public void setPage(Page mPage) {
		this.mPage = mPage;
	}


	public void setPageFileReference(PageFileReference mPageFileReference) {
		this.mPageFileReference = mPageFileReference;
	}


	public void setPageSize(Size mPageSize) {
		this.mPageSize = mPageSize;
	}


	public void setThumbnails(ArrayList<Thumbnail> mThumbnails) {
		this.mThumbnails = mThumbnails;
	}


	/****************************************************************
	 * Object
	 ***************************************************************/

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PageOrientation@").append(Integer.toHexString(super.hashCode()));
		// Reads the owning page's index and ad ID directly, so setPage must have been called
		// before toString is used.
		builder.append("{ page.indexInIssue=").append(getPage().getIndexInIssue());
		builder.append(getPage().getAdID() != null ? ", adID='" + getPage().getAdID() + '\'' : "");
		builder.append(", orientation=").append(mOrientation);
		builder.append(getPageFileReference() != null ? ", filePath='" + getPageFileReference().getFilePath() + '\'' : "");
		builder.append(" }");
		return builder.toString();
	}
}
