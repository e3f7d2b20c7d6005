/*
 * Receives a looked-up URL, or an error message with its code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
