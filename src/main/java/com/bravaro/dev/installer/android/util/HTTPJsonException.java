/*
 * Turns the error response of an open HttpURLConnection into an exception object without throwing
 * it. cacHTTPException reads the status code and, for codes of 400 or more, builds either a plain
 * HTTPException or this subclass. The subclass is used when the body is declared as JSON, and it
 * holds the parsed error body. getMessage and toString both render the status, the URL and the
 * JSON, so log output includes the server's error details.
 */
package com.bravaro.dev.installer.android.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPJsonException extends HTTPException {

	public static final String JSON_MIME = "application/json";

	private final JSONObject errJson;

	public HTTPJsonException(int statusCode, String url, JSONObject errJson) {
		super(statusCode, url);
		this.errJson = errJson;
	}

	public JSONObject getErrJson() {
		return errJson;
	}

	/**
	 * Overridden because the superclass constructor passes no message, so the inherited getMessage
	 * would return null.
	 */
	@Override
	public String getMessage() {
		return toString();
	}

	@Override
	public String toString() {
		return "HTTPJsonException{" +
				"statusCode=" + getStatusCode() +
				", url='" + getUrl() + '\'' +
				", errJson=" + getErrJson() +
				'}';
	}

	/**
	 * After opening the connection call this
	 * returns null if successfull response. Overall should be handled as if this were an try catch block.
	 */
	public static HTTPException cacHTTPException(HttpURLConnection conn) throws IOException, URISyntaxException, JSONException {
		// Any status below 400, including 3xx codes, yields null instead of an exception object.
		// The URL is converted through toURI, so a URL that is not a valid URI raises
		// URISyntaxException.
		final int statusCode = conn.getResponseCode();
		if (statusCode < 400)
			return null;

		final String url = conn.getURL().toURI().toString();

		HTTPException ret = null;
		// startsWith is used instead of equals so that a header such as "application/json;
		// charset=utf-8" still matches. The error body is read from getErrorStream and parsed, and
		// malformed JSON throws JSONException instead of producing an exception object.
		if (conn.getContentType() != null && conn.getContentType().startsWith(JSON_MIME)) {
			final String errorResponse = IOUtils.toString(conn.getErrorStream());
			ret = new HTTPJsonException(statusCode, url, new JSONObject(errorResponse));
		} else {
			ret = new HTTPException(statusCode, url);
		}

		return ret;
	}
}
