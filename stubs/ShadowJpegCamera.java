/*
 * Stand-in for the camera device. Robolectric's ShadowCamera hands takePicture an empty array;
 * this one hands the JPEG callback a real JPEG of the parameters' picture size: blue, with its
 * top left quarter yellow so that a turn of the picture shows. As on a device, an id with no camera
 * does not open.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	// As on a device, an id with no camera does not open
	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, size.width / 2, size.height / 2);
		canvas.drawColor(Color.YELLOW);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The callbacks run here before takePicture returns, unlike Camera, which delivers them
		// later through its event handler.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
