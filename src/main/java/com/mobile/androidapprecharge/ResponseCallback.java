/*
 * Receives a request task's outcome: the body text on success, or onError with no details.
 */
package com.mobile.androidapprecharge;

public interface ResponseCallback {
    void onSuccess(String result);

    void onError();
}
