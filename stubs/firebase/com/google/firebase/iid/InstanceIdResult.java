/* Part of the Firebase Instance ID stand-in (see FirebaseInstanceId): the result of getInstanceId(). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
