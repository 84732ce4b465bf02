// Stand-in for Firebase Storage's FirebaseStorage: objects are files under a local folder, named by the
// system property "firebase.storage.dir" (default: "firebase-storage" in the temp folder). Every bucket
// maps to that one folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** A "gs://bucket/path" address; the path part is kept. */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.replaceFirst("^gs://[^/]*/?", "");
        return new StorageReference(url.substring(0, url.length() - rest.length()).replaceAll("/$", ""), rest);
    }

    static File folder() {
        return new File(System.getProperty("firebase.storage.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}
