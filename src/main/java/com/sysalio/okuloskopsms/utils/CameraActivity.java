/*
 * Takes a photo with the legacy Camera API, crops it to the on-screen guide frame, shrinks it,
 * uploads it as JPEG to Firebase Storage, and returns its download URL to the caller. onCreate
 * opens the camera and hands it to CameraPreview, onPause releases it, and onResume opens it
 * again. A tap on capture calls takePicture, and the picture comes back through onPictureTaken,
 * which processes and uploads it. The result is RESULT_CANCELED from the start and changes to
 * RESULT_OK with a "photoUrl" extra only once the download URL has arrived.
 */
package com.sysalio.okuloskopsms.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import helpers.CameraHelper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sysalio.okuloskopsms.R;

import java.io.ByteArrayOutputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraActivity extends Activity implements Camera.PictureCallback
{

    private CameraPreview preview;
    private Camera camera;
    ImageView guideView;

    String studentKey;
    String schoolId;
    String schoolKey;
    Uri photoUrl;
    /**
     * The camera must already be open here. setCamera makes the preview register for its surface,
     * which starts the preview once the surface exists.
     */
    private void setupViews()
    {
        preview = findViewById(R.id.camera_preview);
        guideView = findViewById(R.id.kilavuz);
        preview.setCamera(camera);
    }

    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Called only after photoUrl has been set from the download URL, so photoUrl is non-null here.
     */
    private void returnResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("photoUrl", photoUrl.toString());
        setResult(Activity.RESULT_OK, resultIntent);
    }

    public void onCaptureClick(View button)
    {
        // This activity is the JPEG callback, and the shutter and raw callbacks are null. The
        // preview stops once the picture is taken.
        camera.takePicture(null, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Setting the default result early means that leaving with back, or finishing when the
        // camera fails to open, reports a cancellation.
        setResult(Activity.RESULT_CANCELED);
        camera = CameraHelper.open();
        studentKey = getIntent().getStringExtra("studentKey");
        // schoolKey and the "schoolid" extra form the storage path in onPictureTaken.
        schoolKey = getIntent().getStringExtra("schoolKey");
        schoolId = getIntent().getStringExtra("schoolid");
        if (CameraHelper.isCameraOpen(camera))
        {
            setupViews();
        } else
        {
            // If the camera cannot be opened, the activity finishes with the cancelled result.
            finish();
        }
        Camera.AutoFocusCallback autofocusCallback = new Camera.AutoFocusCallback()
        {
            @Override
            public void onAutoFocus(boolean success, Camera camera)
            {
            }
        };

        FrameLayout frameLayout = findViewById(R.id.layout);
        frameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping anywhere on the frame runs autofocus; its callback ignores whether
                // focusing succeeded.
                camera.autoFocus(autofocusCallback);
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Released on every pause so that other apps can open the camera. onResume opens it again.
        releaseCamera();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After a pause the camera is opened again, as in onCreate; the preview starts from it when
        // its surface is created again.
        if (camera == null)
        {
            camera = CameraHelper.open();
            if (CameraHelper.isCameraOpen(camera)) preview.setCamera(camera); else finish();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // m stays the identity matrix, so the createBitmap call that uses it keeps the image as it
        // is.
        Matrix m = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        // The JPEG is scaled to the preview's pixel size, and then a rectangle the size of the
        // guide view is cut from its centre. With a 1080×1440 preview and a 600×770 guide, the
        // offsets are (1080−600)/2 = 240 and (1440−770)/2 = 335. The division is on ints, so an
        // odd difference rounds down.
        Bitmap resized = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), preview.getWidth(), preview.getHeight(), true);
        Bitmap cropped = Bitmap.createBitmap(resized, Math.round((preview.getWidth() - guideView.getWidth()) / 2), Math.round((preview.getHeight() - guideView.getHeight()) / 2), guideView.getWidth(), guideView.getHeight());

        Bitmap flipped = Bitmap.createBitmap(cropped, 0, 0, guideView.getWidth(), guideView.getHeight(), m, true);
        // The final image is always 133×171, whatever the guide's size, so a guide of a different
        // shape gets stretched.
        Bitmap photo = Bitmap.createScaledBitmap(flipped, 133, 171, true);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Create a storage reference from our app
        StorageReference storageRef = storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com");
        // The object path is images/students-school/<schoolKey>/<schoolId>. Uploading again for
        // the same pair replaces the stored image.
        StorageReference photoRef = storageRef.child("images/students-school").child(schoolKey).child("" + schoolId);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 100 keeps as much detail as possible for the small image.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();

        // The upload runs asynchronously, and the listeners below run on the main thread.
        UploadTask uploadTask = photoRef.putBytes(bytes);
        uploadTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception exception)
            {
                // The preview stopped for the picture; it runs again so that the photo can be retaken.
                Toast.makeText(CameraActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                if (CameraActivity.this.camera != null) CameraActivity.this.camera.startPreview();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                Toast.makeText(CameraActivity.this, getString(R.string.image_saved), Toast.LENGTH_LONG).show();
                // The download URL needs a second asynchronous request. The result is set and the
                // activity finished only when that request succeeds.
                taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                {
                    @Override
                    public void onSuccess(Uri uri)
                    {
                        photoUrl = uri;
                        returnResult();
                        finish();
                    }
                });


            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
            {
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot)
            {
                System.out.println("Upload is paused");
            }
        });

    }
}
