/*
 * Shared helpers for the activity and its web forms: logging under one tag, reading single fields
 * from JSON text with fallback values, posting JSON to a server, rewriting dates into one fixed
 * pattern, and copying bundled assets to storage. The paths are built from external storage when
 * the object is made. copyAssets needs context set first, which PageHolder does in onCreate.
 * HTTPPostNow leaves its error status in httpErr, so the caller reads it after the call.
 */
package com.quadano.makeapp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyUtils {

	public String httpErr = "";											//Error status of the last HTTPPostNow
	/**
	 * Built from external storage at construction; pageTemplatePath is derived from it at the same
	 * moment, so assigning parPath later does not move pageTemplatePath.
	 */
	public String parPath = Environment.getExternalStorageDirectory() + "/MakeApp/";
	public String pageTemplatePath = parPath + "pagetemplates/";
	public Context context;												//Given by the PageHolder, for the assets

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	public void pLog(String msg) {
		Log.d("MakeApp", String.valueOf(msg));
	}

	/**
	 * Returns an empty string when the message is not JSON or lacks the field; method only labels
	 * the log line.
	 */
	public String getJsonFieldString(String method, String message, String field) {
		try {
			return new JSONObject(message).getString(field);
		} catch (Exception e) {
			pLog(method + " Error:" + e.getMessage());
			return "";
		}
	}

	/**
	 * -1 is returned for bad JSON, a missing field, or a value that cannot be read as an int.
	 */
	public Integer getJsonFieldInteger(String method, String message, String field) {
		try {
			return new JSONObject(message).getInt(field);
		} catch (Exception e) {
			pLog(method + " Error:" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Expects {"params":{"url":..,"header":[{"Key","Value"}..],"payload":[{"Key","Value"}..]}};
	 * header pairs become request headers and payload pairs are flattened into one JSON object
	 * sent as the UTF-8 body.
	 */
	public String HTTPPostNow(String message) {
		// Cleared first so an error left by an earlier call is not read as this call's.
		httpErr = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			JSONObject params = new JSONObject(message).getJSONObject("params");
			HttpPost post = new HttpPost(params.getString("url"));
			JSONArray header = params.optJSONArray("header");
			JSONArray payload = params.optJSONArray("payload");
			JSONObject body = new JSONObject();
			for (int i = 0; header != null && i < header.length(); i++) {
				post.setHeader(header.getJSONObject(i).getString("Key"), header.getJSONObject(i).getString("Value"));
			}
			for (int i = 0; payload != null && i < payload.length(); i++) {
				body.put(payload.getJSONObject(i).getString("Key"), payload.getJSONObject(i).getString("Value"));
			}
			post.setEntity(new StringEntity(body.toString(), "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// A non-2xx reply still returns its body; only httpErr carries the status line, for
			// example "HTTP/1.1 404 Not Found".
			if (status < 200 || status > 299) {
				httpErr = response.getStatusLine().toString();
			}
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			pLog("HTTPPostNow Error:" + e.getMessage());
			return "nonetwork";
		} catch (Exception e) {
			pLog("HTTPPostNow Error:" + e.getMessage());
			return "";
		} finally {
			// Runs on every return path, including both error returns.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads epoch milliseconds as text and formats them in the default time zone; under UTC, "0"
	 * gives "1970-01-01 00:00:00". Unparseable input comes back unchanged.
	 */
	public String milliToHr(String millis) {
		try {
			return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(Long.parseLong(millis.trim())));
		} catch (Exception e) {
			pLog("milliToHr Error:" + e.getMessage());
			return millis;
		}
	}

	/**
	 * format is a SimpleDateFormat pattern; "05/03/2024 14:30" with "dd/MM/yyyy HH:mm" becomes
	 * "2024-03-05 14:30:00". When parsing fails, the value comes back unchanged.
	 */
	public String convertToDateTime(String value, String format) {
		try {
			Date date = new SimpleDateFormat(format, Locale.US).parse(value.trim());
			return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
		} catch (Exception e) {
			pLog("convertToDateTime Error:" + e.getMessage());
			return value;
		}
	}

	public String Q(String s) {
		return JSONObject.quote(s);
	}

	public void copyAssets(String asset, String destName, String destPath) {
		// Files.copy does not create parent folders, so destPath is made first.
		new File(destPath).mkdirs();
		try (InputStream in = context.getAssets().open(asset)) {
			Files.copy(in, Paths.get(destPath, destName), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			pLog("copyAssets Error:" + e.getMessage());
		}
	}
}
