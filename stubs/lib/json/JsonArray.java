/*
 * Stand-in for the outside JSON library that the user client calls: a JSON
 * array, handing the work on to org.json, which Android carries.
 */
package lib.json;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray {

	private final JSONArray json;

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) throws JsonException {
		try {
			return json.get(index);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}
}
