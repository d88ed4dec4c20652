/*
 * Stand-in for the outside JSON library that the user client calls: a JSON
 * object, handing the work on to org.json, which Android carries.
 */
package lib.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

	private final JSONObject json;

	public JsonObject(String text) throws JsonException {
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public int getInt(String name) throws JsonException {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public boolean getBoolean(String name) throws JsonException {
		try {
			return json.getBoolean(name);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public String getString(String name) throws JsonException {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public JsonArray getJsonArray(String name) throws JsonException {
		try {
			return new JsonArray(json.getJSONArray(name));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}
}
