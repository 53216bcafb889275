/*
 * Checked exception that records the HTTP status code and URL of a failed request. toString shows
 * both fields, but no message is passed to the Exception superclass.
 */
package com.bravaro.dev.installer.android.util;

public class HTTPException extends Exception {

    private final int statusCode;
    private final String url;

    public HTTPException(int statusCode, String url) {
        this.statusCode = statusCode;
        this.url = url;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "HTTPException{" +
                "statusCode=" + statusCode +
                ", url='" + url + '\'' +
                '}';
    }
}
