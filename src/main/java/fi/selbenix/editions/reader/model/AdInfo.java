package fi.selbenix.editions.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad that the ad pages show, by its identifier at the ad service.
 */
public class AdInfo extends BaseModel {
	private final String mIdentifier;


	public AdInfo(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);
		mIdentifier = jsonDictionary.getString("identifier");
	}


	public String getIdentifier() {
		return mIdentifier;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		jsonRepresentation.put("identifier", mIdentifier);
		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("identifier");
		return requiredKeys;
	}
}
