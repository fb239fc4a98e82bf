/*
 * Holds a required width and height. They are read from JSON as doubles, narrowed to float, and
 * written back under the same keys.
 */
package fi.selbenix.editions.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and height in page points.
 */
public class Size extends BaseModel {
	private final float mWidth;
	private final float mHeight;


	public Size(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);
		// getDouble throws JSONException when the key is missing or its value cannot be read as a
		// number. The cast to float can drop precision from the JSON value.
		mWidth = (float) jsonDictionary.getDouble("width");
		mHeight = (float) jsonDictionary.getDouble("height");
	}


	public float getWidth() {
		return mWidth;
	}


	public float getHeight() {
		return mHeight;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		jsonRepresentation.put("width", mWidth);
		jsonRepresentation.put("height", mHeight);
		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		// Adds to the base class's list rather than replacing it, so any keys BaseModel requires
		// stay required.
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("width");
		requiredKeys.add("height");
		return requiredKeys;
	}
}
