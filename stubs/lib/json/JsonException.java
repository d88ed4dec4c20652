/*
 * Stand-in for the outside JSON library that the user client calls: its
 * checked exception, raised where org.json raises JSONException.
 */
package lib.json;

public class JsonException extends Exception {

	public JsonException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
