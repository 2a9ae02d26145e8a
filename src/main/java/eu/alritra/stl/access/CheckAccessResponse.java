/*
 * Holds whether access was granted, set only through the constructor; fromJson leaves it
 * unchanged.
 */
package eu.alritra.stl.access;

import eu.alritra.stl.Response;

import org.json.JSONObject;

public class CheckAccessResponse extends Response {

	private boolean authorized;
	
	public CheckAccessResponse(boolean authorized) {
		this.authorized = authorized;
	}
	
	public boolean isAuthorized() {
		return authorized;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		
	}

}
