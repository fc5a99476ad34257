// Stand-in for the instance id library, which no registry serves: one random id per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * A new id each process, while the real library keeps its id across restarts.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public String d() {
        return id;
    }
}
