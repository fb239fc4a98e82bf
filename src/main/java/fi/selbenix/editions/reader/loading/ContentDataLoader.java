/*
 * Reads the whole stream into memory, decodes it as UTF-8 and parses the same text twice: org.json
 * builds the link list, and Gson maps the top-level object onto CrosswordsPageModel when a
 * "crosswords" key is present. A crosswords failure is only logged and leaves crosswords null,
 * while any other failure (bad JSON, a bad link entry, a read error) makes the whole load return
 * null. The stream is closed in every case where it was not null.
 */
package fi.selbenix.editions.reader.loading;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.model.BaseModel;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.ContentDataLink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a page orientation's content data file: a JSON object with "links" and "crosswords",
 * both optional, in the form the issue JSON gives them to a page orientation.
 */
public class ContentDataLoader {

    /**
     * Returns null, and logs, when the stream is null or is not such a file. The stream is closed.
     */
    public ContentData loadContentData(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Copies the stream in 8192-byte chunks until read returns -1, so the text is decoded
            // only once it is complete.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            JSONObject jsonDictionary = new JSONObject(text);

            // Stays null when the key is absent or not an array, but becomes an empty list for an
            // empty array, so callers can tell "no links" from "no links key".
            ArrayList<ContentDataLink> links = null;
            JSONArray linksArray = jsonDictionary.optJSONArray("links");
            if (linksArray != null) {
                links = new ArrayList<>();
                // A non-object element, or a link that fails ContentDataLink's checks, throws here
                // and ends in the outer catch, so the links read so far are dropped too.
                for (JSONObject linkDict : BaseModel.jsonObjectArray(linksArray)) {
                    links.add(new ContentDataLink(linkDict));
                }
            }

            CrosswordsPageModel crosswords = null;
            if (jsonDictionary.has("crosswords")) {
                // Caught separately so that a crosswords parse error still returns the links.
                try {
                    JsonObject crosswordObject = JsonParser.parseString(text).getAsJsonObject();
                    crosswords = new Gson().fromJson(crosswordObject, CrosswordsPageModel.class);
                } catch (Exception e) {
                    Log.debug("Error parsing crosswords: " + e);
                }
            }
            return new ContentData(links, crosswords);
        } catch (Exception e) {
            Log.error("Could not load content data", e);
            return null;
        } finally {
            try {
                // Runs after both the return and the catch, and a failing close is only warned
                // about.
                inputStream.close();
            } catch (Exception e) {
                Log.warn(e);
            }
        }
    }
}
