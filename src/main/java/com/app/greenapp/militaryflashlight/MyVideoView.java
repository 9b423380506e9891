/*
 * Opens the device camera for an activity through a SurfaceView. Each surface change with a
 * nonzero size starts a background thread, which releases any held camera, opens a new one and
 * rewrites its parameters. It then posts to the UI thread, which attaches the preview to this
 * surface, shrinks the view to 0×0, gives the camera to the activity and sets previewReady. If
 * opening the camera throws, the activity shows an error dialog instead.
 */
package com.app.greenapp.militaryflashlight;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class MyVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private final BigActivity activity;
    private Camera.Parameters cameraParameters;
    private final SurfaceHolder holder;
    /**
     * Volatile because openCamera clears it on the caller's thread and the UI-thread runnable sets
     * it once the preview has started.
     */
    public volatile boolean previewReady;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = BigActivity.getInstance();
        holder = getHolder();
        holder.addCallback(this);
        // for camera open
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void openCamera(){
        previewReady = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any camera already held is released first, since Camera.open fails while the
                // camera is in use.
                if (camera != null){
                    camera.release();
                    camera = null;
                }
                try {
                    camera = Camera.open();
                    // If the parameters cannot be read, the thread returns with previewReady still
                    // false and no preview started.
                    try {
                        cameraParameters = camera.getParameters();
                    } catch (Exception e) {
                        DebugUtils.debug("increateCamera: get parameters failed");
                        return;
                    }
                    try {
                        camera.setParameters(cameraParameters);
                        // setPreviewDisplay, startPreview and the layout change all run on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    camera.setPreviewDisplay(holder);
                                    camera.startPreview();
                                    // The cast requires the parent to be a LinearLayout. Zero
                                    // width and height hide the view while the preview keeps
                                    // feeding the camera.
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                                    layoutParams.width = 0;
                                    layoutParams.height = 0;
                                    setLayoutParams(layoutParams);
                                    // The activity receives the camera only after the preview has
                                    // started.
                                    activity.setCamera(camera);
                                    previewReady = true;
                                    invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        DebugUtils.debug("increateCamera: set parameters failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error message and title are stored on the activity and shown from the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.errMsgDialog = " has a hard time connecting with your LED flash. It appears there is a conflict with another app or service which uses your camera or LED flash. To fix the issues, please try restarting your device and open our app again.";
                            activity.title = "inCreateCamera: Failed to open camera dialog";
                            activity.showErrorDialog(activity.errMsgDialog, activity.title);
                        }
                    });

                }
            }
        }).start();
    }

    public void releaseCamera(){
        if (camera != null){
            camera.release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero-size changes are ignored. Every other change reopens the camera, and openCamera
        // releases the earlier one.
        if (width == 0 || height == 0){

        } else {
            openCamera();
        }


    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
