// Stand-in for the Facebook SDK's answer parser.
package facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only error_code marks an error here, while the SDK's parser also checks an error object.
		if (json.has("error_code"))
			throw new FacebookError(json.optString("error_msg"));
		return json;
	}
}
