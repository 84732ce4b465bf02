/*
 * Handles a resolved Storage download URL for BehaviourRecordListener. It stores the URL in the
 * shared fields map and writes it to the student's copies through
 * FirebaseHelper.updateStudentPhoto, so students loaded from those indexes afterwards carry a
 * photoUrl. It also builds a path ending in /link for each record path.
 */
package app.data;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PhotoUrlSuccessListener implements OnSuccessListener<Uri> {
    final BehaviourRecordListener listener;
    final HashMap fields;
    final List paths;

    PhotoUrlSuccessListener(BehaviourRecordListener listener, HashMap fields, List paths) {
        this.listener = listener;
        this.fields = fields;
        this.paths = paths;
    }

    @Override
    public void onSuccess(@NonNull Uri uri) {
        fields.put("photoUrl", uri.toString());
        // Uses the listener's helper and student, so the URL is written under the same session as
        // the record.
        listener.helper.updateStudentPhoto(listener.student, uri.toString());
        List<String> pathList2 = new ArrayList<>();
        for (Object path : paths) {
            pathList2.add(path + "/link");
        }
    }
}
