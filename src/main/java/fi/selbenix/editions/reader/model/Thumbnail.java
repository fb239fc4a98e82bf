/*
 * Wraps the one PageFileReference found under the fileReference key. It parses that reference on
 * construction and nests its JSON back under the same key.
 */
package fi.selbenix.editions.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A prerendered small image of a page orientation.
 */
public class Thumbnail extends BaseModel {
	private final PageFileReference mFileReference;


	public Thumbnail(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);
		// getJSONObject throws JSONException when fileReference is missing or is not an object. A
		// thumbnail therefore always has a reference, though each path inside it may still be
		// null.
		mFileReference = new PageFileReference(jsonDictionary.getJSONObject("fileReference"));
	}


	public PageFileReference getFileReference() {
		return mFileReference;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		jsonRepresentation.put("fileReference", mFileReference.jsonRepresentation());
		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("fileReference");
		return requiredKeys;
	}
}
