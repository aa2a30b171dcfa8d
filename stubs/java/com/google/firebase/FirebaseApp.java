// Stand-in for Firebase's FirebaseApp (Firebase's servers and client libraries can't be had here):
// initializeApp hands out the one default app; the in-memory stand-ins need no configuration.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
