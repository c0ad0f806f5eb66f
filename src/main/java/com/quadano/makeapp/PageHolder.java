/*
 * The main activity. It stacks web forms in one FrameLayout, and loads each form from the html
 * column of a forms table in a parameter database. onCreate registers itself with the application
 * and its background engine, gives MyUtils its context, copies the core database from the assets
 * if it is missing, and opens form 1 of it. newForm, showHidePbar and runScript can be called from
 * any thread because each posts its work to the UI thread. It also keeps a per-install
 * registration id and downloads files on an AsyncTask.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.quadano.shschem1.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class PageHolder extends Activity {

	public MyUtils mutl = new MyUtils();
	public String regServer;
	public WvCustom wvTemplateCaller;						//Form that called the last template message
	private MakeApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_holder);
		app = (MakeApp) getApplication();
		app.mainPageHolder = this;
		app.bpE.pageHolder = this;
		// Must be set before the copyAssets call below, which opens the assets through this
		// context.
		mutl.context = this;
		regServer = getString(R.string.reg_server);
		// Only copied when no file exists at dbCoreKey, so an existing core file and its data are
		// kept.
		if (!new File(app.dbCoreKey).exists()) {
			mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);
		}
		newForm(app.dbCoreKey, "1", "1", "", "", "", "", "", false);
	}

	//Opens a form of the parName file on top of the others
	public void newForm(final String parName, final String formID, String p3, String p4, String parentGuid,
						String p6, String p7, String p8, final boolean bg) {
		// Views may only be touched on the UI thread, so the whole build is posted there; each new
		// form is added above the existing ones.
		runOnUiThread(() -> {
			WvCustom wv = new WvCustom(this);
			wv.ParName = parName;
			wv.FormID = formID;
			// A fresh GUID on each open keeps two opens of the same form apart.
			wv.FormGuid = UUID.randomUUID().toString();
			wv.isBGProcess = bg;
			String html = "";
			// If the database or the row is missing, html stays empty and a blank form is still
			// added.
			try {
				SQLiteDatabase db = app.dbConnDict.getConnection(parName);
				try (Cursor c = db.rawQuery("select html from forms where formid=?", new String[]{formID})) {
					if (c.moveToFirst()) {
						html = c.getString(0);
					}
				}
			} catch (Exception e) {
				mutl.pLog("newForm Error:" + e.getMessage());
			}
			// The base URL makes relative links in the html resolve against files under parPath.
			wv.loadDataWithBaseURL("file://" + mutl.parPath, html, "text/html", "utf-8", null);
			// Background forms are loaded like the others but added as GONE, so the visible form
			// beneath stays on top.
			if (bg) {
				wv.setVisibility(View.GONE);
			}
			((FrameLayout) findViewById(R.id.pages)).addView(wv);
		});
	}

	public void showHidePbar(final boolean show) {
		runOnUiThread(() -> findViewById(R.id.pbar).setVisibility(show ? View.VISIBLE : View.GONE));
	}

	public void runScript(final String script, final WvCustom wv) {
		runOnUiThread(() -> wv.loadUrl(script));
	}

	public void downloadFileNow(String url, String dest, String name, String type) {
		DownloadFile d = new DownloadFile();
		d.url = url;
		d.dest = dest;
		d.name = name;
		d.execute();
	}

	//This install's registration id, made once
	public String getRegID() {
		SharedPreferences prefs = getSharedPreferences("makeapp", MODE_PRIVATE);
		String regID = prefs.getString("regid", "");
		// An empty value means the first call; the UUID is stored, so later calls return the same
		// id.
		if (regID.length() == 0) {
			regID = UUID.randomUUID().toString();
			prefs.edit().putString("regid", regID).apply();
		}
		return regID;
	}

	private class DownloadFile extends AsyncTask<Integer, Integer, String> {
		String url;
		String dest;
		String name;
		@Override
		protected String doInBackground(Integer... params) {
			// Safe to call from this background thread because showHidePbar posts to the UI
			// thread.
			showHidePbar(true);
			try (InputStream in = new URL(url).openStream()) {
				// dest is the whole target file path and any existing file is replaced; a failure
				// is only logged, and the bar is hidden either way.
				Files.copy(in, Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
				mutl.pLog("Downloaded " + name + " to " + dest);
			} catch (Exception e) {
				mutl.pLog("Download of " + name + " failed:" + e.getMessage());
			}
			showHidePbar(false);
			return null;
		}
	}
}
