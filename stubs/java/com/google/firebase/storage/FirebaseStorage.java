// Stand-in for Cloud Storage for Firebase's client (Firebase's servers can't be had here): the
// bucket is the local folder named by the system property firebase.storage.dir.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File fileAt(String path) {
        return new File(System.getProperty("firebase.storage.dir", ""), path);
    }
}
