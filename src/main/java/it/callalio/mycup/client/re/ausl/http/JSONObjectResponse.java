/*
 * Wraps a parsed JSON object so callers can read the reply's "code" and "message" fields, and
 * wasOk checks whether that code is "OK".
 */
package it.callalio.mycup.client.re.ausl.http;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectResponse extends JSONObject {
	
	public static final String JSON_RESPONSE_CODE_OK = "OK";
	public static final String JSON_RESPONSE_CODE_KO = "KO";
	
	private static final String JSON_RESPONSE_PARAM_CODE = "code";
	private static final String JSON_RESPONSE_PARAM_MESSAGE = "message";
			
	public JSONObjectResponse() {
		super();
	}

	public JSONObjectResponse(Map<?,?> copyFrom) {
		super(copyFrom);
	}

	public JSONObjectResponse(JSONTokener readFrom) throws JSONException {
		super(readFrom);
	}

	public JSONObjectResponse(String json) throws JSONException {
		super(json);
	}

	public JSONObjectResponse(JSONObject copyFrom, String[] names)
			throws JSONException {
		super(copyFrom, names);
	}

	/**
	 * getString throws JSONException when the "code" key is absent, so getCode and wasOk fail
	 * rather than return null.
	 */
	public String getCode() throws JSONException {
		return getString(JSON_RESPONSE_PARAM_CODE);
	}
	
	public String getMessage() throws JSONException {
		return getString(JSON_RESPONSE_PARAM_MESSAGE);
	}
	
	/**
	 * Only an exact "OK" yields true; "KO", lowercase "ok" or any other code gives false.
	 */
	public boolean wasOk() throws JSONException {
		String code = getCode();
		return JSON_RESPONSE_CODE_OK.equals(code);		
	}
}
