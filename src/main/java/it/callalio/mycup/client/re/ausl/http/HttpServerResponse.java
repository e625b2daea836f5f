package it.callalio.mycup.client.re.ausl.http;

import android.util.Log;

import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.List;
import java.util.Map;

/**
 * Container for response raw data from call to the server.
 *
 */
public class HttpServerResponse {
    
	/* Parameters */
	/** Whether content has been received from the server. */
	private boolean wasSuccessful = false;
	/** The response data received from network call. */
	private String content = null;
	/** An Throwable occurred during the receive data from the network connection. */
    private Throwable error = null;
    /** The Response Code returned from the server. */
    private int responseCode = -1;
    /** The Response Message returned from the server. */
    private String responseMessage = null;
    /** The Map Response returned from the server. */
    private Map<String, List<String>> responseHeaders = null;
	
	/**
	 * Constructs a new {@link HttpServerResponse} with all parameters returned from the call to the server.
	 * 
	 * @param content the response data received from network call
	 * @param error an Throwable occurred during the receive data from the network connection
	 * @param responseCode the HTTP status-code returned from the server
	 */
	public HttpServerResponse(String content, Throwable error, int responseCode, String responseMessage, Map<String, List<String>> responseHeaders) {
		// Success means only that content is non-null, so an error status code with a body still
		// counts as successful. A passed error is kept only when content is null.
		if (content!= null) {
			this.content = content;
			this.wasSuccessful = true;
		} else {
            this.error = error;
        }
		// Status, message and headers are stored in both cases, replacing the -1 and null
		// defaults.
		this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
	}
	
	public boolean wasSuccessful() {
		return wasSuccessful;
	}
	
	public String getRawContent() {
	    return content;
    }
	
	// Decode the raw data display in human readable format
	public String getDecodedContent() throws Exception {
	    // Content is null when the call failed, so check wasSuccessful first.
	    return CommonUtil.decodeResponse(content, CommonUtil.getEncodingKey());
	}
	
	// Return a {@link JSONObjectResponse} instance from the data
	public JSONObjectResponse getContent() throws Exception {
		String decodedContent = getDecodedContent();
		// The whole decoded body is logged at debug level on every call.
		Log.d(HttpUtil.LOG_TAG, decodedContent);
		// Nothing is cached. Each call decodes and parses the content again.
		return new JSONObjectResponse(decodedContent);
	}
	
	public Throwable getError() {
	    return error;
    }
	
	public int getResponseCode() {
        return responseCode;
    }
	
	public String getResponseMessage() {
        return responseMessage;
    }
	
	public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
	

}
