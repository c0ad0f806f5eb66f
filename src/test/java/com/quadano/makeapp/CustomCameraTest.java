/*
 * Robolectric tests of CustomCamera under the ShadowJpegCamera shadow. open registers one camera
 * with the chosen facing and sensor orientation, then starts the screen with the output file, a
 * one-second shot delay, a rotation and a size. Start.takePicture gives the preview a surface and
 * runs the clock until the screen finishes. The tests check the written picture's size and turn,
 * the preview's display orientation, a surface lost during the countdown, and a camera that cannot
 * be opened.
 */
package com.quadano.makeapp;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.quadano.shschem1.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import stubs.ShadowJpegCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class CustomCameraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File output() {
		return new File(folder.getRoot(), "shot.jpg");
	}

	CustomCamera open(int facing, int rotation, String customSize) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Front cameras report 270 and back cameras 90; the orientation cases below depend on
		// these values.
		info.orientation = facing == CAMERA_FACING_FRONT ? 270 : 90;
		// Cleared so each open sees only camera 0, even when one test opens several screens.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCamera.class)
				.putExtra("outputFile", output().getPath()).putExtra("shotDelay", 1)
				.putExtra("Rotation", rotation).putExtra("CustomSize", customSize);
		return Robolectric.buildActivity(CustomCamera.class, intent).setup().get();
	}

	/**
	 * camera is a private field read by reflection, so renaming it breaks these tests at run time.
	 */
	Camera camera(CustomCamera screen) throws Exception {
		Field camera = CustomCamera.class.getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(screen);
	}

	@Test
	public void turnedAndResizedPictureIsWritten() {
		// A quarter turn makes the picture portrait and its long side is scaled to 320, so 240 by
		// 320 is expected.
		CustomCamera screen = open(CAMERA_FACING_BACK, 90, "320");
		Start.takePicture(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bitmap picture = BitmapFactory.decodeFile(output().getPath());
		assertEquals(240, picture.getWidth());
		assertEquals(320, picture.getHeight());
		// the yellow top left quarter is turned to the top right
		assertTrue(Color.red(picture.getPixel(230, 10)) > 200);
		assertTrue(Color.red(picture.getPixel(10, 10)) < 60);
	}

	@Test
	public void portraitPictureIsResizedByItsLongSide() throws Exception {
		CustomCamera screen = open(CAMERA_FACING_BACK, 0, "320");
		Camera.Parameters parameters = camera(screen).getParameters();
		// A 480 by 640 source is already portrait; with rotation 0 only scaling happens, taking
		// the long side 640 to 320 and 480 to 240.
		parameters.setPictureSize(480, 640);
		camera(screen).setParameters(parameters);
		Start.takePicture(screen);
		Bitmap picture = BitmapFactory.decodeFile(output().getPath());
		assertEquals(240, picture.getWidth());
		assertEquals(320, picture.getHeight());
	}

	@Test
	public void displayOrientationFollowsTheDocumentedComputation() throws Exception {
		// Rows are facing, display rotation, expected degrees. Back at 90 with the display at 270
		// gives (90 - 270 + 360) % 360 = 180; front at 270 with the display at 90 gives (270 + 90)
		// % 360 = 0, mirrored to (360 - 0) % 360 = 0; front at 0 gives 270, mirrored to 90.
		int[][] cases = {{CAMERA_FACING_BACK, Surface.ROTATION_0, 90}, {CAMERA_FACING_BACK, Surface.ROTATION_270, 180},
				{CAMERA_FACING_FRONT, Surface.ROTATION_0, 90}, {CAMERA_FACING_FRONT, Surface.ROTATION_90, 0}};
		for (int[] c : cases) {
			// Set before the screen is opened, so the rotation is in place when the screen starts.
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(c[1]);
			CustomCamera screen = open(c[0], 0, "");
			Camera camera = camera(screen);
			Start.takePicture(screen);
			assertEquals(c[2], shadowOf(camera).getDisplayOrientation());
		}
	}

	@Test
	public void leavingDuringTheCountdownAndComingBackStillTakesThePicture() {
		CustomCamera screen = open(CAMERA_FACING_BACK, 0, "");
		SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.camPreview)).getChildAt(0);
		// Each callback gets a surface, one second of the countdown passes, then the surface is
		// taken away.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 640, 480);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			callback.surfaceDestroyed(preview.getHolder());
		}
		// Five more seconds, well past the one-second delay, must not finish the screen while
		// there is no surface.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(screen.isFinishing());
		// A new surface must restart the countdown and still write the picture.
		Start.takePicture(screen);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(output().exists());
	}

	@Implements(Camera.class)
	public static class BusyCamera extends ShadowJpegCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}

		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraClosesTheScreenWithNoResult() {
		CustomCamera screen = open(CAMERA_FACING_FRONT, 0, "");
		// The screen must close at once with RESULT_CANCELED rather than wait for a surface.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
