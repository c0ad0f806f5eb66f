/*
 * Robolectric tests of PageHolder's start-up, of forms opened in the background, and of the
 * connection dictionary. Each test starts a fresh PageHolder with AsyncTasks run inline on the
 * calling thread.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quadano.shschem1.R;
import com.talvebex.DBConnDict;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageHolderTest {

	PageHolder pageHolder;
	MakeApp app;

	@Before
	public void startApp() {
		// Runs AsyncTasks on the calling thread so their work is done before the test continues.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pageHolder = Robolectric.setupActivity(PageHolder.class);
		app = (MakeApp) pageHolder.getApplication();
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void startShowsTheCoreMainForm() {
		// At the xxhdpi qualifier the application's screen_scale is expected to be "255".
		assertEquals("255", app.screen_scale);
		assertTrue(new File(app.dbCoreKey).exists());
		assertSame(pageHolder, app.mainPageHolder);
		WvCustom main = Start.topForm(pageHolder);
		assertEquals("1", main.FormID);
		assertEquals(app.dbCoreKey, main.ParName);
		assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("<h1>MakeApp</h1>"));
	}

	@Test
	public void backgroundFormsOpenHidden() throws Exception {
		SQLiteDatabase core = (SQLiteDatabase) app.dbConnDict.getFromDict(app.dbCoreKey);
		// The forms table has two columns, formid and html.
		core.execSQL("insert into forms values('2','<p>two</p>')");
		// Form 2 is opened twice, once from the page through manualExec and once directly through
		// runActionPage; each is expected to add a hidden form, so pages ends with the main form
		// plus two.
		Start.topForm(pageHolder).manualExec("{\"formID\":\"2\"}");
		app.bpE.runActionPage(new JSONObject().put("formid", "2").put("parname", app.dbCoreKey));
		// newForm posts to the UI thread; idling runs those posts before the views are counted.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup pages = pageHolder.findViewById(R.id.pages);
		assertEquals(3, pages.getChildCount());
		for (int i = 1; i < 3; i++) {
			WvCustom form = (WvCustom) pages.getChildAt(i);
			assertEquals("2", form.FormID);
			assertTrue(form.isBGProcess);
			assertEquals(View.GONE, form.getVisibility());
			assertEquals("<p>two</p>", shadowOf(form).getLastLoadDataWithBaseURL().data);
		}
		// Hidden forms sit above the main form but are skipped, so form 1 is still the top visible
		// one.
		assertEquals("1", Start.topForm(pageHolder).FormID);
	}

	@Test
	public void dbConnDictKeepsOneConnectionPerFile() {
		DBConnDict dict = new DBConnDict();
		String other = app.mutl.parPath + "other.makeapp";
		// Creates the file so the dictionary has a database to open at that path.
		SQLiteDatabase.openOrCreateDatabase(other, null).close();
		dict.addToDict(app.dbCoreKey, null);
		dict.addToDict(other, null);
		SQLiteDatabase core = (SQLiteDatabase) dict.getFromDict(app.dbCoreKey);
		dict.addToDict(app.dbCoreKey, null);
		assertSame(core, dict.getFromDict(app.dbCoreKey));
		assertNotSame(core, dict.getFromDict(other));

		dict.closeConnection(app.dbCoreKey);
		assertFalse(core.isOpen());
		assertEquals(null, dict.getFromDict(app.dbCoreKey));
	}
}
