/*
 * Turns a link entry into a RectF area and a URL. The area is read as x, y, width and height but
 * stored as left, top, right and bottom, and jsonRepresentationInternal converts it back to the
 * JSON form.
 */
package fi.selbenix.editions.reader.model;

import android.graphics.RectF;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link area on a page, in page points, and the URL it opens.
 */
public class ContentDataLink extends BaseModel {
	private final RectF mArea;
	private final URL mUrl;


	public ContentDataLink(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
		super(jsonDictionary);
		JSONObject area = jsonDictionary.getJSONObject("area");
		float x = (float) area.getDouble("x");
		float y = (float) area.getDouble("y");
		// For x 10, y 20, width 30 and height 40 this gives left 10, top 20, right 40 and bottom
		// 60.
		mArea = new RectF(x, y, x + (float) area.getDouble("width"), y + (float) area.getDouble("height"));
		// A malformed URL is rethrown as JSONParsingException carrying the parser's message.
		try {
			mUrl = new URL(jsonDictionary.getString("url"));
		}
		catch (MalformedURLException e) {
			throw new JSONParsingException("Invalid link URL: " + e.getMessage());
		}
	}


	public RectF getArea() {
		return mArea;
	}


	public URL getUrl() {
		return mUrl;
	}


	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject jsonRepresentation = super.jsonRepresentationInternal();
		JSONObject area = new JSONObject();
		area.put("x", mArea.left);
		area.put("y", mArea.top);
		area.put("width", mArea.width());
		area.put("height", mArea.height());
		jsonRepresentation.put("area", area);
		jsonRepresentation.put("url", mUrl.toString());
		return jsonRepresentation;
	}


	@Override
	public ArrayList<String> requiredJSONKeys() {
		// Only the top-level keys are checked; a missing x, y, width or height inside "area"
		// surfaces as JSONException from getDouble instead.
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("area");
		requiredKeys.add("url");
		return requiredKeys;
	}
}
