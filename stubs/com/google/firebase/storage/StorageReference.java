// Stand-in for Firebase Storage's StorageReference: one file below FirebaseStorage's local folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path + "/" + pathString);
    }

    File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    /** A file URI; fails when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File f = file();
        // Fails with FileNotFoundException, where Firebase fails with a StorageException whose
        // code is ERROR_OBJECT_NOT_FOUND.
        if (!f.isFile())
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + this));
        return Tasks.forResult(Uri.fromFile(f));
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, bytes);
    }

    @Override
    public String toString() {
        return bucket + "/" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
