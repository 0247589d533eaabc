/*
 * Stand-in for Firebase Instance ID, written for this project (not Firebase's code). The served SDK cannot run
 * here: it needs Google Play services, Google's servers and the maker's Firebase project settings. Only the members
 * the app calls: the token is this installation's id, made once at random and kept for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Completes at once, unlike Firebase, which fetches a server-issued token.
        return Tasks.forResult(() -> id);
    }
}
