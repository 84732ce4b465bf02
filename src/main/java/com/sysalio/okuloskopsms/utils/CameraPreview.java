/*
 * A SurfaceView that shows the live camera preview. setCamera stores the camera and registers this
 * view for surface callbacks. When the surface is created, startPreview binds the camera to it,
 * turns on auto flash where the camera offers it, sets a small preview size and starts the
 * preview. Surface changes and destruction do nothing here; the owning activity releases the
 * camera.
 */
package com.sysalio.okuloskopsms.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.sysalio.okuloskopsms.R;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{

    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCamera(Camera camera)
    {
        mCamera = camera;
        initHolder();
    }

    /**
     * Returns the supported size with the largest area that fits within both bounds, or null if
     * none fits; on equal areas the first one found is kept. With sizes 640×480, 352×288 and
     * 176×144 and bounds of 352×288, 640×480 is skipped and 352×288 wins with 101376.
     */
    private Camera.Size findBestPreviewSize(int maxWidth, int maxHeight, Camera.Parameters camParameters)
    {
        Camera.Size selectedSize = null;
        int biggest = 0;
        for (Camera.Size supportedSize : camParameters.getSupportedPreviewSizes())
        {
            if (supportedSize.width <= maxWidth && supportedSize.height <= maxHeight)
            {
                int area = supportedSize.width * supportedSize.height;
                if (selectedSize == null || area > biggest)
                {
                    selectedSize = supportedSize;
                    biggest = area;
                }
            }
        }
        return selectedSize;
    }

    private void initHolder()
    {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void startPreview(SurfaceHolder holder)
    {
        try
        {
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();

            // Cameras without a flash report no flash modes
            if (flashModes != null)
            {
                // Auto flash is set only when the camera lists it; otherwise the flash mode is
                // left as it is.
                for (String flashMode : flashModes)
                {
                    if(flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                        {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        }
                }
            }
            // The preview is held to at most 352×288, whatever the view's size. With no supported
            // size that small, the camera keeps its own preview size.
            Camera.Size previewSize = findBestPreviewSize(352, 288, parameters);
            if (previewSize != null) parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (Exception ex)
        {
            // Any failure, from binding the display or setting the parameters, shows a toast, and
            // the preview is then not running.
            Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The camera can only be bound once the surface exists, so the preview starts here and not
        // in setCamera.
        startPreview(holder);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

}
