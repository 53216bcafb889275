/*
 * Sends GET or POST JSON requests over an HttpURLConnection from Utility.openConn. Both go through
 * readJson, which first asks HTTPJsonException.cacHTTPException for an error built from the
 * response and throws it, and otherwise parses the body as a UTF-8 JSONObject. The connection is
 * disconnected in finally whether the call returns or throws.
 */
package com.bravaro.dev.installer.android.util;

import android.net.Uri;

import com.bravaro.dev.installer.android.Utility;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * JSON over HTTP: an answer of 400 or above is thrown as the HTTPException (HTTPJsonException for
 * a JSON body) that HTTPJsonException.cacHTTPException gives.
 */
public class ZMIOUtil {

    /**
     * Receives the upload progress in percent.
     */
    public interface UploadProgress {
        void post(int percent);
    }

    public static JSONObject getJson(Uri uri) throws IOException, HTTPException, URISyntaxException, JSONException {
        HttpURLConnection conn = Utility.openConn(uri.toString());
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", HTTPJsonException.JSON_MIME);
            return readJson(conn);
        } finally {
            conn.disconnect();
        }
    }

    public static JSONObject postJson(Uri uri, JSONObject body) throws IOException, HTTPException, URISyntaxException, JSONException {
        HttpURLConnection conn = Utility.openConn(uri.toString());
        try {
            conn.setRequestMethod("POST");
            // getOutputStream needs doOutput set first before a request body can be written.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", HTTPJsonException.JSON_MIME + "; charset=utf-8");
            conn.setRequestProperty("Accept", HTTPJsonException.JSON_MIME);
            try (OutputStream out = conn.getOutputStream()) {
                // The body is written and its stream closed before readJson asks for the response.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return readJson(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject readJson(HttpURLConnection conn) throws IOException, HTTPException, URISyntaxException, JSONException {
        // Null means a status below 400. A 403 with a JSON body becomes an HTTPJsonException
        // carrying that JSON, and a 502 without a Content-Type becomes a plain HTTPException, as
        // AppTest checks.
        HTTPException error = HTTPJsonException.cacHTTPException(conn);
        if (error != null) {
            throw error;
        }
        try (InputStream in = conn.getInputStream()) {
            // The whole body is read into a string first, and a body that isn't JSON throws
            // JSONException.
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
