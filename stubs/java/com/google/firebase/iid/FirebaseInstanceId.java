package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (stubs/): Google's tokens can't be had here, so this
 * install's token is a random id made on the first call and kept for the life of the process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId istanza;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (istanza == null)
            istanza = new FirebaseInstanceId();
        return istanza;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
