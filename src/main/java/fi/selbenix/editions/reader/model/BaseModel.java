package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the model objects read from and written to the issue JSON. Reading checks the keys
 * that requiredJSONKeys names (isValidJSON); jsonRepresentationInternal writes them back.
 */
public class BaseModel {

	public BaseModel() {
	}


	public BaseModel(JSONObject jsonDictionary) throws JSONParsingException {
		if (!isValidJSON(jsonDictionary)) {
			throw new JSONParsingException("Invalid JSON for " + getClass().getSimpleName() + ": '" + jsonDictionary + "'.");
		}
	}


	/**
	 * Called once the whole issue has been read, so objects can reach the ones around them.
	 */
	public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
	}


	public boolean isValidJSON(JSONObject jsonDictionary) throws JSONParsingException {
		if (jsonDictionary == null) {
			return false;
		}
		for (String key : requiredJSONKeys()) {
			if (!jsonDictionary.has(key)) {
				Log.error("Dictionary is missing key '" + key + "', json: '" + jsonDictionary + "'.");
				return false;
			}
		}
		return true;
	}


	public ArrayList<String> requiredJSONKeys() {
		return new ArrayList<String>();
	}


	public JSONObject jsonRepresentationInternal() throws JSONException {
		return new JSONObject();
	}


	public JSONObject jsonRepresentation() throws JSONException {
		return jsonRepresentationInternal();
	}


	public static List<JSONObject> jsonObjectArray(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}
}
