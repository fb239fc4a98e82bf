/*
 * Builds an issue from its JSON in a fixed order: the scalar fields, then the spreads with their
 * pages collected into one flat list, then the articles resolved against that list, then the ads,
 * and last the awake pass over the spreads. Articles must come after the spreads, because
 * resolvePages searches mPages. The file source and ads path are not in the JSON and are set
 * afterwards through their setters. jsonRepresentationInternal writes every JSON field back,
 * including the two values that can change after loading: maximum zoom factor and
 * mandatory-pages-processed.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.editions.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue as its JSON describes it: spreads of pages, table of contents articles and the ads
 * that its ad pages show. The files the JSON names are read through the issue file source.
 */
public class Issue extends BaseModel {
	private final String mGUID;
	private final String mID;
	private final String mTitle;
	private final String mProduct;
	private final String mProductName;
	private final String mProductTag;
	private final String mAdSlotName;
	private final String mRenderVariant;
	private final boolean mUsesSpreadLayout;
	/**
	 * Defaults to 4.0 when the key is absent, can be changed through its setter, and is written
	 * back by jsonRepresentationInternal.
	 */
	private float mMaximumZoomFactor;
	/**
	 * False unless the JSON says otherwise; set later through its setter and persisted with the
	 * rest of the JSON.
	 */
	private boolean mMandatoryPagesProcessed;
	private final ArrayList<Spread> mSpreads = new ArrayList<Spread>();
	/**
	 * Flat list of the same Page objects the spreads hold, in spread order; articles point into
	 * this list.
	 */
	private final ArrayList<Page> mPages = new ArrayList<Page>();
	private final ArrayList<Article> mArticles = new ArrayList<Article>();
	private final ArrayList<AdInfo> mAdInfos = new ArrayList<AdInfo>();
	/**
	 * Not read from JSON; null until setIssueFileSource is called.
	 */
	private IssueFileSource mIssueFileSource;
	private File mAdsContainerPath;


	/**
	 * Given the display sizes of the device, for the whole process; nothing in the issue reads them yet.
	 */
	public static void configure(DisplayEnvironment displayEnvironment) {
	}


	public static Issue loadIssue(File issueJsonFile) throws IOException, JSONException, JSONParsingException {
		byte[] data;
		// try-with-resources closes the file even when reading throws; parse errors then surface
		// as JSONException or JSONParsingException.
		try (InputStream inputStream = new FileInputStream(issueJsonFile)) {
			data = readAll(inputStream);
		}
		return new Issue(new JSONObject(new String(data, StandardCharsets.UTF_8)));
	}


	private static byte[] readAll(InputStream inputStream) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}


	public Issue(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		// The base constructor checks guid, id, title and spreads before any getString below runs.
		super(jsonDictionary);

		mGUID = jsonDictionary.getString("guid");
		mID = jsonDictionary.getString("id");
		mTitle = jsonDictionary.getString("title");
		mProduct = optString(jsonDictionary, "product");
		mProductName = optString(jsonDictionary, "productName");
		mProductTag = optString(jsonDictionary, "productTag");
		mAdSlotName = optString(jsonDictionary, "adSlotName");
		mRenderVariant = optString(jsonDictionary, "renderVariant");
		mUsesSpreadLayout = jsonDictionary.optBoolean("usesSpreadLayout", false);
		// optDouble also falls back to 4.0 when the value is present but is not a number.
		mMaximumZoomFactor = (float) jsonDictionary.optDouble("maximumZoomFactor", 4.0);
		mMandatoryPagesProcessed = jsonDictionary.optBoolean("mandatoryPagesProcessed", false);

		for (JSONObject spreadDict : BaseModel.jsonObjectArray(jsonDictionary.getJSONArray("spreads"))) {
			Spread spread = new Spread(spreadDict);
			// The issue is linked before the spread's pages are collected, which is what lets
			// Page.getIssue reach it through its spread.
			spread.setIssue(this);
			mSpreads.add(spread);
			mPages.addAll(spread.getPages());
		}
		if (jsonDictionary.has("articles")) {
			for (JSONObject articleDict : BaseModel.jsonObjectArray(jsonDictionary.getJSONArray("articles"))) {
				Article article = new Article(articleDict);
				// Any guid that no page in mPages has throws JSONParsingException, and the whole
				// Issue constructor fails.
				article.resolvePages(mPages);
				mArticles.add(article);
			}
		}
		if (jsonDictionary.has("ads")) {
			for (JSONObject adDict : BaseModel.jsonObjectArray(jsonDictionary.getJSONArray("ads"))) {
				mAdInfos.add(new AdInfo(adDict));
			}
		}

		// Runs last so that every spread, page, article and ad is already built when the awake
		// pass reaches them.
		awakeFromJSONRepresentation(jsonDictionary);
	}


	private static String optString(JSONObject jsonDictionary, String key) {
		// Gives null for a missing key or JSON null, and the string form of any other value.
		return jsonDictionary.isNull(key) ? null : jsonDictionary.optString(key);
	}


	@Override
	public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
		super.awakeFromJSONRepresentation(jsonDictionary);
		JSONArray spreadsArray = jsonDictionary.optJSONArray("spreads");
		// Pairs mSpreads index i with "spreads" element i; the indices match because mSpreads was
		// built from that same array, in order, in the constructor.
		for (int i = 0; i < mSpreads.size(); i++) {
			mSpreads.get(i).awakeFromJSONRepresentation(spreadsArray.optJSONObject(i));
		}
	}


	public String getGUID() {
		return mGUID;
	}


	public String getID() {
		return mID;
	}


	public String getTitle() {
		return mTitle;
	}


	public String getProduct() {
		return mProduct;
	}


	public String getProductName() {
		return mProductName;
	}


	public String getProductTag() {
		return mProductTag;
	}


	public String getAdSlotName() {
		return mAdSlotName;
	}


	public boolean isNativeRenderVariant() {
		// Only the exact string "native" counts; a null or any other render variant gives false.
		return "native".equals(mRenderVariant);
	}


	public boolean usesSpreadLayout() {
		return mUsesSpreadLayout;
	}


	public float getMaximumZoomFactor() {
		return mMaximumZoomFactor;
	}


	public void setMaximumZoomFactor(float maximumZoomFactor) {
		mMaximumZoomFactor = maximumZoomFactor;
	}


	public boolean isMandatoryPagesProcessed() {
		return mMandatoryPagesProcessed;
	}


	public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
		mMandatoryPagesProcessed = mandatoryPagesProcessed;
	}


	public List<Spread> getSpreads() {
		return mSpreads;
	}


	/**
	 * All pages in spread order, left page before right.
	 */
	public List<Page> getPages() {
		return mPages;
	}


	public List<Article> getArticlesForToc() {
		return mArticles;
	}


	public ArrayList<String> getAdIdentifiers() {
		// Builds a new list on every call, in the order the ads appear in the JSON, keeping
		// duplicates.
		ArrayList<String> identifiers = new ArrayList<String>();
		for (AdInfo adInfo : mAdInfos) {
			identifiers.add(adInfo.getIdentifier());
		}
		return identifiers;
	}


	public AdInfo getAdInfo(String identifier) {
		// Returns the first ad with an equal identifier, or null when none matches, including when
		// identifier is null.
		for (AdInfo adInfo : mAdInfos) {
			if (adInfo.getIdentifier().equals(identifier)) {
				return adInfo;
			}
		}
		return null;
	}


	public IssueFileSource getIssueFileSource() {
		return mIssueFileSource;
	}


	public void setIssueFileSource(IssueFileSource issueFileSource) {
		mIssueFileSource = issueFileSource;
	}


	public File getAdsContainerPath() {
		return mAdsContainerPath;
	}


	public void setAdsContainerPath(File adsContainerPath) {
		mAdsContainerPath = adsContainerPath;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();

		jsonRepresentation.put("guid", mGUID);
		jsonRepresentation.put("id", mID);
		jsonRepresentation.put("title", mTitle);
		jsonRepresentation.putOpt("product", mProduct);
		jsonRepresentation.putOpt("productName", mProductName);
		jsonRepresentation.putOpt("productTag", mProductTag);
		jsonRepresentation.putOpt("adSlotName", mAdSlotName);
		jsonRepresentation.putOpt("renderVariant", mRenderVariant);
		jsonRepresentation.put("usesSpreadLayout", mUsesSpreadLayout);
		jsonRepresentation.put("maximumZoomFactor", mMaximumZoomFactor);
		jsonRepresentation.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);
		JSONArray spreadsArray = new JSONArray();
		for (Spread spread : mSpreads) {
			spreadsArray.put(spread.jsonRepresentation());
		}
		jsonRepresentation.put("spreads", spreadsArray);
		JSONArray articlesArray = new JSONArray();
		for (Article article : mArticles) {
			articlesArray.put(article.jsonRepresentation());
		}
		// Articles and ads are always written, even when empty, so a reloaded issue sees empty
		// arrays instead of missing keys.
		jsonRepresentation.put("articles", articlesArray);
		JSONArray adsArray = new JSONArray();
		for (AdInfo adInfo : mAdInfos) {
			adsArray.put(adInfo.jsonRepresentation());
		}
		jsonRepresentation.put("ads", adsArray);

		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		// "articles" and "ads" are optional on reading, so they are not listed here.
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("guid");
		requiredKeys.add("id");
		requiredKeys.add("title");
		requiredKeys.add("spreads");
		return requiredKeys;
	}


	@Override
	public String toString() {
		// super.hashCode is the identity hash, so two loads of the same issue print differently.
		return "Issue@" + Integer.toHexString(super.hashCode()) + "{ guid='" + mGUID + "', title='" + mTitle + "', spreads=" + mSpreads.size() + " }";
	}
}
