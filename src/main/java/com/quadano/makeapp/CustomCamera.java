/*
 * Timed photo capture built on the android.hardware.Camera API. onCreate reads the output path,
 * countdown length, rotation and optional size limit, opens a camera and adds a CamPreview
 * surface. When that surface gets its size, surfaceChanged configures the camera, starts the
 * preview and posts timerUpdateTask. The task beeps and counts once a second and then calls
 * takePicture; CamPreview's onPictureTaken scales and rotates the image, writes it as JPEG and
 * finishes. The camera, cameraID, countdown and handler are shared state that
 * releaseCameraInstance resets.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadano.shschem1.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomCamera extends Activity {

	/**
	 * Starts at 0, so the first open looks for a front-facing camera. It is set to the index of
	 * the opened camera, and to -1 once the camera is released.
	 */
	private int cameraID;

    CamPreview campreview;
	RelativeLayout preview;
	float scale;
    int post_rotate = 0;
    /**
     * Largest side, in pixels, of the saved image as a decimal string; a blank value keeps the
     * captured size.
     */
    String customSize="";


	String outputFile = null;
	Integer shotdelay = null;

    private Camera camera = null;
	boolean timelapseRunning = false;


	int currentTime = 0;
	Handler timerUpdateHandler;

    private final int PREVIEW_MAX_WIDTH =640;
    private final int PICTURE_MAX_WIDTH =1280;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_layout);
		Bundle extras = getIntent().getExtras();

		scale = getResources().getDisplayMetrics().density;
		// Without extras the picture goes to a fixed test file with a 2-tick delay, no rotation
		// and no resizing.
		if (extras == null) {
			outputFile = Environment.getExternalStorageDirectory() + "/MakeApp/images/camtest.jpg";
			shotdelay = 2;
		} else {
			outputFile = extras.get("outputFile").toString();
			shotdelay = extras.getInt("shotDelay");
            post_rotate = extras.getInt("Rotation");
            customSize = extras.getString("CustomSize");

		}

        if (!setCameraInstance()) {
            finish();
            return;
        }

        // The preview container is set to the camera's current preview width in pixels before the
        // preview view is added to it.
        int previewWidth = camera.getParameters().getPreviewSize().width;



		campreview = new CamPreview(this);
		preview = findViewById(R.id.camPreview);

        FrameLayout.LayoutParams previewLayout = (FrameLayout.LayoutParams)    preview.getLayoutParams();
        previewLayout.width= previewWidth;
        preview.setLayoutParams(previewLayout);

		preview.addView(campreview);


	}

	private boolean setCameraInstance() {
		int cameraCount = 0;
		boolean retValue = true;

		// With a non-negative ID, the first front-facing camera that opens is used and cameraID
		// takes its index.
		if (cameraID >= 0)
        {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            cameraCount = Camera.getNumberOfCameras();
            for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                Camera.getCameraInfo( camIdx, camInfo );
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open( camIdx );
                        cameraID = camIdx;
                        return retValue;
                    } catch (RuntimeException e) {

                    }
                }
            }
        }
        else
        {
            try {
                camera = Camera.open( cameraID );
            }
            catch (RuntimeException e) {

            }
        }
        // Fallback when no front camera could be opened: Camera.open() with no index, recorded as
        // ID 0.
        if (camera==null)
        {

            try {
                camera = Camera.open();
                cameraID =0;
            }
            catch (RuntimeException e)
            {
                retValue=false;
            }
        }
		// False means no camera could be opened, and callers then finish the activity.
		return retValue && camera != null;
	}
    private void updateCameraDisplayOrientation() {

        int result=0;
        int degrees=0;
        int camRotState = this.getWindowManager().getDefaultDisplay().getRotation();
        switch (camRotState){
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        if (info.facing== Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sensor orientation and display rotation are added
            // and then reversed: sensor 270 with the display at 90 gives (270+90)%360=0, then 0.
            // Back cameras subtract instead: sensor 90 with the display at 0 gives 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);


	}

	private void releaseCameraInstance() {
		if (camera != null) {
            // stopPreview can throw if the preview never started, and the release below still has
            // to run.
            try {
				camera.stopPreview();
			}
			catch(Exception e) {

			}
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
            cameraID=-1;
            // Pending countdown ticks are cancelled so that none of them calls takePicture on the
            // released camera.
            if (timerUpdateHandler != null) {
                timerUpdateHandler.removeCallbacks(timerUpdateTask);
            }
            timerUpdateHandler = null;

		}

	}

	private synchronized void stopCameraPreview() {
		timelapseRunning = false;
	    releaseCameraInstance();
	}


	private class CamPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
		private SurfaceHolder surfaceHolder;
        private byte[] previewBuffer;
		public CamPreview(Context context) {
			super(context);
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
		}

		public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
			int width = image.getWidth();
			int height = image.getHeight();

			// Scales the image so its longer side equals maxSize and the aspect ratio is kept:
			// 4000x3000 with maxSize 1000 gives 1000x750, and 3000x4000 gives 750x1000. Images
			// already within the limit are returned unchanged.
			if (width > maxSize || height > maxSize) {
				float bitmapRatio = (float) width / height;
				if (bitmapRatio > 1) {
					width = maxSize;
					height = (int) (width / bitmapRatio);
				} else {
					height = maxSize;
					width = (int) (height * bitmapRatio);
				}

				image = Bitmap.createScaledBitmap(image, width, height, true);
			}
			return image;
		}
		public void onPictureTaken(byte[] data, Camera cam) {
			stopCameraPreview();
			Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix mat = new Matrix();

            mat.postRotate(post_rotate);
            if (customSize.trim().length()>0)
            {
                original = getResizedBitmap(original, Integer.valueOf(customSize));
            }
            Log.w("message", "message rotate:" + post_rotate);

            // The post_rotate matrix is applied after any resize, so the size limit is measured on
            // the unrotated image.
            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mat, false);
			try {
				
				// The path may arrive as a file: URI string; the prefix is removed so
				// FileOutputStream gets a plain path.
				outputFile = outputFile.replace("file:", "");
				FileOutputStream outStream = new FileOutputStream(outputFile);
		        original.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
		        outStream.close();

		        // Only a successful write sets RESULT_OK. On IOException the activity finishes
		        // without setting a result, which Android reports as RESULT_CANCELED.
		        setResult(Activity.RESULT_OK);
				stopCameraPreview();
				finish();

			} catch (IOException e) {

				e.printStackTrace();
				finish();
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Reopens the camera when it has been released, for example after surfaceDestroyed.
            if (camera == null && !setCameraInstance()) {
                finish();
                return;
            }
            setupCamera(height,width);
			try {
				camera.setPreviewDisplay(holder);
                updateCameraDisplayOrientation();

                // The preview display and orientation are set before startPreview, and the
                // countdown is posted only once the preview has started.
                camera.startPreview();
                timelapseRunning = true;
                timerUpdateHandler = new Handler();
                timerUpdateHandler.post(timerUpdateTask);
			} catch (Exception e) {
				finish();
			}

			int pictureWidth = camera.getParameters().getPictureSize().width;
            int pictureHeight = camera.getParameters().getPictureSize().height;

            Log.w("message", "camera message:"+ pictureWidth + ":" + pictureHeight);

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

        private void setupCamera(int width, int height) {

            Log.w("message", "rotate: s");
            if (camera != null) {

                Camera.Parameters parameters = camera.getParameters();

                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(parameters);

                int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (displayRotation)
                {
                    // Every display rotation takes this default branch; an IOException from
                    // setCameraCallback leaves the callback unset.
                    default:
                    {
                        try {
                            setCameraCallback();
                        } catch (IOException e1) {
                            break;
                        }
                    }
                }

            }

        }

        private void setCameraCallback() throws IOException {

            // The callback hands the same previewBuffer back after each frame so the camera can
            // keep filling it.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    cam.addCallbackBuffer(previewBuffer);
                }
            });
        }

        @Override
		public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing the camera here lets surfaceChanged reopen it if the surface comes back.
            releaseCameraInstance();

		}
	}
	private Runnable timerUpdateTask = new Runnable(){
		public void run() {
			// A short prompt tone sounds on every tick, including the one that fires the shutter.
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
			TextView textView = findViewById(R.id.tvcounter);

			// Counts from 1 to shotdelay + 1 at one-second intervals and takes the picture on the
			// next run. With shotdelay 2 the screen shows 1, 2, 3 and the picture is taken about 3
			// seconds after the preview starts.
			if (currentTime <= shotdelay) {
				currentTime++;
				timerUpdateHandler.postDelayed(timerUpdateTask, 1000);
				textView.setText(currentTime + "");
			} else if (currentTime == (shotdelay + 1) ){
				Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() { 
					public void onShutter() { 
			
					}
				};
				// No raw callback is passed, and CamPreview receives the JPEG. No further tick is
				// posted, so the countdown ends here.
				camera.takePicture(shutterCallback, null, campreview);
				timelapseRunning = false;

			}
		}
	};
}
