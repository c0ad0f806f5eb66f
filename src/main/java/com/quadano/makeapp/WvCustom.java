/*
 * A WebView for one form. It records the parameter file and form it shows, and exposes itself to
 * the page's script as the object Android. Page calls are passed to the HTTP and template handlers
 * or the background engine, or write a row straight into the form's own database.
 */
package com.quadano.makeapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Iterator;

public class WvCustom extends WebView {

	public PageHolder pageHolder;
	public String ParName;
	public String FormID;
	public String FormGuid;
	public boolean isBGProcess;
	private MakeApp app;

	public WvCustom(PageHolder pageHolder) {
		super(pageHolder);
		this.pageHolder = pageHolder;
		app = (MakeApp) pageHolder.getApplication();
		getSettings().setJavaScriptEnabled(true);
		// screen_scale is text holding an integer, used as the initial zoom percentage; a
		// non-numeric value makes parseInt throw here.
		setInitialScale(Integer.parseInt(app.screen_scale));
		addJavascriptInterface(this, "Android");
	}

	@JavascriptInterface
	public void translatehttp(String message) {
		new HTTPHandler(this).translatehttp(message);
	}

	@JavascriptInterface
	public String translateTemplates(String message) {
		// Recorded before translating so later template work can find the form that asked.
		pageHolder.wvTemplateCaller = this;
		return new MATemplates(this).translateTemplates(message);
	}

	@JavascriptInterface
	public void manualExec(String message) {
		app.bpE.manualExec(message, ParName);
	}

	//{"tableID":"DT_n","whereStatement":{"F_a":v,...},"subSelect":rec_id or ""}
	@JavascriptInterface
	public void runInsert(String message) {
		try {
			JSONObject j = new JSONObject(message);
			JSONObject fields = j.getJSONObject("whereStatement");
			ContentValues values = new ContentValues();
			for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, fields.getString(key));
			}
			String recID = j.optString("subSelect");
			if (recID.length() > 0) {
				values.put("rec_id", recID);
			}
			SQLiteDatabase db = app.dbConnDict.getConnection(ParName);
			db.insertWithOnConflict(j.getString("tableID"), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			pageHolder.mutl.pLog("runInsert Error:" + e.getMessage());
		}
	}
}
