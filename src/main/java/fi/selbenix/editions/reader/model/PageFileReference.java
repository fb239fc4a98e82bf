/*
 * Reads up to five archive paths from a JSON object and writes the non-null ones back under the
 * same keys. A key that is missing or holds JSON null leaves its field null. Because putOpt skips
 * nulls, parsing and then serializing keeps a missing path missing instead of writing it as null.
 */
package fi.selbenix.editions.reader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths, inside the issue archive, of the files of one page orientation (or of one thumbnail).
 * Each is optional.
 */
public class PageFileReference extends BaseModel {
	private final String mFilePath;
	private final String mContentDataPath;
	private final String mMdfPath;
	private final String mBitmapStorePath;
	private final String mTextStorePath;


	public PageFileReference(JSONObject jsonDictionary) throws JSONParsingException {
		super(jsonDictionary);
		mFilePath = optString(jsonDictionary, "filePath");
		mContentDataPath = optString(jsonDictionary, "contentDataPath");
		mMdfPath = optString(jsonDictionary, "mdfPath");
		mBitmapStorePath = optString(jsonDictionary, "bitmapStorePath");
		mTextStorePath = optString(jsonDictionary, "textStorePath");
	}


	/**
	 * isNull is true both for a missing key and for an explicit JSON null, so either gives null.
	 * Any other value goes through optString, which turns a non-string value such as a number into
	 * its text.
	 */
	private static String optString(JSONObject jsonDictionary, String key) {
		return jsonDictionary.isNull(key) ? null : jsonDictionary.optString(key);
	}


	public String getFilePath() {
		return mFilePath;
	}


	public String getContentDataPath() {
		return mContentDataPath;
	}


	public String getMdfPath() {
		return mMdfPath;
	}


	public String getBitmapStorePath() {
		return mBitmapStorePath;
	}


	public String getTextStorePath() {
		return mTextStorePath;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		// putOpt leaves out a null value, so only the paths that were present in the input appear
		// here.
		jsonRepresentation.putOpt("filePath", mFilePath);
		jsonRepresentation.putOpt("contentDataPath", mContentDataPath);
		jsonRepresentation.putOpt("mdfPath", mMdfPath);
		jsonRepresentation.putOpt("bitmapStorePath", mBitmapStorePath);
		jsonRepresentation.putOpt("textStorePath", mTextStorePath);
		return jsonRepresentation;
	}
}
