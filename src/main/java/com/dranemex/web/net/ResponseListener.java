/*
 * Callbacks for a request's start, its text result and its failure.
 */
package com.dranemex.web.net;

public interface ResponseListener {
    public void onStart();
    public void onComplete(String response);
    public void onException(Exception e);
}
