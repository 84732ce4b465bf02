/*
 * Handles a failed Storage photo lookup started by BehaviourRecordListener. It sets photoUrl to an
 * empty string in the shared fields map and builds a path ending in /link for each record path it
 * was given.
 */
package app.data;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PhotoUrlFailureListener implements OnFailureListener {
    final BehaviourRecordListener listener;
    final HashMap fields;
    final List paths;

    PhotoUrlFailureListener(BehaviourRecordListener listener, HashMap fields, List paths) {
        this.listener = listener;
        this.fields = fields;
        this.paths = paths;
    }


    @Override
    public void onFailure(@NonNull Exception e) {
        // The empty string takes the place of a URL, so the fields map still carries a photoUrl
        // key.
        fields.put("photoUrl", "");
        List<String> pathList2 = new ArrayList<>();
        for (Object path : paths) {
            pathList2.add(path + "/link");
        }
    }
}
