/*
 * Checks that a photo written to storage can be loaded through GlideApi into an ImageView and
 * shown at its true size and colour. The test writes a 30x40 red PNG under a storage directory
 * named by a system property. It then asks GlideApi to load that storage reference into a view
 * laid out at the same size, and pumps the main looper until a drawable arrives. Glide and the
 * property are both reset after each test, so the next test starts with a fresh Glide instance and
 * no leftover directory.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlideApiTest {
    @Rule
    public TemporaryFolder storageDir = new TemporaryFolder();

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton, and tearing it down drops its caches and request
        // managers so a later test cannot get this test's bitmap from memory.
        Glide.tearDown();
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void storedPhotoLoadsThroughGlideRequestManager() throws Exception {
        // Points the storage property at the rule's temporary folder, which JUnit deletes after
        // the test; tearDown clears the property again.
        System.setProperty("firebase.storage.dir", storageDir.getRoot().getPath());
        Bitmap photo = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the pixel read back at the end must
        // still be exactly Color.RED.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl("gs://okuloskop.appspot.com")
                .child("photos/s1.png");
        ref.putBytes(png.toByteArray());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ImageView img = new ImageView(activity);
        // Fixed 30x40 layout params give Glide a target equal to the source size, so no
        // downsampling changes the expected width of 30.
        img.setLayoutParams(new ViewGroup.LayoutParams(30, 40));
        // The call returns at once; decoding runs off the main thread and the drawable is set
        // later by a callback posted to the main looper.
        GlideApi.with(activity).load(ref).signature(new ObjectKey("1"))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(img);
        // Polls at most 3000 times at 10 ms, about 30 seconds, idling the paused main looper each
        // time so Glide's completion callback can run; if nothing ever arrives, the cast below
        // yields null and getBitmap throws.
        for (int i = 0; i < 3000 && img.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        // (15, 20) is the centre of the 30x40 image.
        assertEquals(Color.RED, shown.getPixel(15, 20));
    }
}
