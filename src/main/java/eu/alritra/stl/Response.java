/*
 * Base for responses that fill their fields from a parsed JSON object.
 */
package eu.alritra.stl;

import org.json.JSONObject;

public abstract class Response {

	public abstract void fromJson(JSONObject jsonObject);
	
}
