// Stand-in for Firebase Storage's UploadTask: writes the bytes to the reference's file at once; listeners
// are called on the main looper (progress once, with all bytes sent; paused never).
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadTask {
    private final Task<TaskSnapshot> task;
    private final TaskSnapshot snapshot;

    public class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }

    UploadTask(StorageReference ref, byte[] bytes) {
        snapshot = new TaskSnapshot(ref);
        File f = ref.file();
        Task<TaskSnapshot> result;
        f.getParentFile().mkdirs();
        // The bytes are written synchronously in the constructor, so the task is already complete
        // when putBytes returns, while Firebase uploads in the background.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
            result = Tasks.forResult(snapshot);
        } catch (IOException e) {
            result = Tasks.forException(e);
        }
        task = result;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        if (task.isSuccessful())
            new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot));
        return this;
    }

    /**
     * The listener is dropped, since this stub never pauses.
     */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }
}
