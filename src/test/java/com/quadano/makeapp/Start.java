/*
 * Reads system properties, prepares the emulated device, starts the chosen activity with the given
 * extras, then replays page calls line by line against the top form's Android object and clicks
 * one view. It then prints the forms of a PageHolder, or the result code and extras of a finished
 * screen. takePicture and topForm are also used by the other tests.
 */
package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.quadano.shschem1.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import stubs.NoStoreBilling;
import stubs.ShadowJpegCamera;

/**
 * The start: runs one screen of the app in Robolectric and does the host's part only
 * (the device's storage, Android starting the activity, the page's script, a click, the clock).
 * mvn -q test -Dtest=Start [-Dstart=PageHolder|BillingActivity|CustomCamera] [-Dextras=JSON]
 *   [-Dcalls=FILE] [-Dclick=viewIdName] [-Dstorage=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Sends the app's log lines to standard output next to this runner's own output.
		ShadowLog.stream = System.out;
		String storage = System.getProperty("storage");
		if (storage != null) {
			// DIR becomes the device's external storage
			Path dir = Files.createDirectories(Paths.get(storage).toAbsolutePath());
			Path external = Environment.getExternalStorageDirectory().toPath();
			// The emulated external directory is replaced by a symbolic link to DIR; Files.delete
			// throws if that directory already holds files.
			Files.delete(external);
			Files.createSymbolicLink(external, dir);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NoStoreBilling.install(RuntimeEnvironment.getApplication());
		// One camera with id 0 and sensor orientation 90; facing keeps its default value, so a
		// CustomCamera start can open it.
		Camera.CameraInfo backCamera = new Camera.CameraInfo();
		backCamera.orientation = 90;
		ShadowCamera.addCameraInfo(0, backCamera);

		// Names are resolved inside com.quadano.makeapp, with PageHolder when start is not given.
		Class<?> screen = Class.forName("com.quadano.makeapp." + System.getProperty("start", "PageHolder"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		String extras = System.getProperty("extras");
		if (extras != null) {
			JSONObject j = new JSONObject(extras);
			for (Iterator<String> keys = j.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = j.get(key);
				// JSON integers become int extras, for example shotDelay 1; every other value is
				// passed as its toString text, so booleans and nested objects arrive as strings.
				if (value instanceof Integer) {
					intent.putExtra(key, (int) value);
				} else {
					intent.putExtra(key, value.toString());
				}
			}
		}
		Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();

		String calls = System.getProperty("calls");
		if (calls != null) {
			for (String line : Files.readAllLines(Paths.get(calls))) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// A line reads "method argument": the first word is the method name and the rest,
				// which may contain spaces, is its single string argument, or "" when absent.
				String[] call = line.trim().split(" ", 2);
				// Looked up again on each line because an earlier call may have opened a new form
				// on top.
				Object android = shadowOf(topForm(activity)).getJavascriptInterface("Android");
				Object answer = android.getClass().getMethod(call[0], String.class).invoke(android, call.length > 1 ? call[1] : "");
				// Lets UI-thread work posted by the call finish before the next line runs.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println(call[0] + " answered: " + answer);
			}
		}
		String click = System.getProperty("click");
		if (click != null) {
			// The id name is turned into a resource id in the app's package; an unknown name gives
			// 0, and findViewById then returns null.
			activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}

		if (activity instanceof CustomCamera) {
			takePicture(activity);
		}
		if (activity instanceof PageHolder) {
			ViewGroup pages = activity.findViewById(R.id.pages);
			for (int i = 0; i < pages.getChildCount(); i++) {
				WvCustom wv = (WvCustom) pages.getChildAt(i);
				System.out.println("form " + wv.FormID + " of " + wv.ParName + (wv.isBGProcess ? " (background)" : "")
						+ ", last loaded: " + shadowOf(wv).getLastLoadedUrl());
			}
		}
		// Only a finished screen has a result to print.
		if (!activity.isFinishing()) {
			System.out.println("the screen is still open");
			return;
		}
		System.out.println("result code: " + shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		Bundle bundle = result == null ? null : result.getExtras();
		// A missing result intent or an empty set of extras prints no result lines.
		for (String key : bundle == null ? new java.util.HashSet<String>() : bundle.keySet()) {
			System.out.println("result " + key + ": " + bundle.get(key));
		}
	}

	// The preview's surface is ready, then the clock runs through the countdown
	static void takePicture(Activity camera) {
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camPreview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 640, 480);
		}
		// At most 60 simulated seconds, stopping as soon as the screen finishes.
		for (int second = 0; second < 60 && !camera.isFinishing(); second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	static WvCustom topForm(Activity pageHolder) {
		ViewGroup pages = pageHolder.findViewById(R.id.pages);
		// Searches from the last child down and returns the first VISIBLE one, so hidden
		// background forms are skipped; null when no form is visible.
		for (int i = pages.getChildCount() - 1; i >= 0; i--) {
			if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (WvCustom) pages.getChildAt(i);
			}
		}
		return null;
	}
}
