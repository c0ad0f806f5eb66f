/*
 * Robolectric tests of the template messages a form sends through translateTemplates, run against
 * a RegServer on a free local port that serves files from a temporary folder. Setup makes DT_3001
 * with row 5 and DT_1026 with row 1, each with an empty text field that a message fills with a new
 * page or app id. Messages of types 1 to 5 cover making a local page, uploading and downloading a
 * page, and uploading and downloading an app; malformed messages must change nothing.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.RegServer;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	PageHolder pageHolder;
	WvCustom form;
	SQLiteDatabase core;

	@Before
	public void startAppAndServer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pageHolder = Robolectric.setupActivity(PageHolder.class);
		MakeApp app = (MakeApp) pageHolder.getApplication();
		core = (SQLiteDatabase) app.dbConnDict.getFromDict(app.dbCoreKey);
		core.execSQL("create table DT_3001(rec_id INTEGER PRIMARY KEY, F_3005 TEXT)");
		core.execSQL("insert into DT_3001 values(5, '')");
		core.execSQL("create table DT_1026(rec_id INTEGER PRIMARY KEY, F_167 TEXT)");
		core.execSQL("insert into DT_1026 values(1, '')");
		form = Start.topForm(pageHolder);
		// Port 0 lets the system pick a free port; the real port is then written into regServer.
		server = RegServer.start(0, folder.getRoot().toPath());
		pageHolder.regServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/makeappserver/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String send(String message) {
		String answer = form.translateTemplates(message);
		// Lets forms opened on the UI thread be added before the test inspects them.
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	String field(String sql) {
		return DatabaseUtils.stringForQuery(core, sql, null);
	}

	@Test
	public void localPageGetsAnIdAndOpensTheBlankPage() {
		// Type 1 with an empty pageid must store the new id in F_3005 of row 5, create that page
		// file, and open form 1052 of it on top.
		String pageID = send("{\"type\":1,\"pageid\":\"\",\"recid\":\"5\"}");
		assertEquals(pageID, field("select F_3005 from DT_3001 where rec_id=5"));
		String file = pageHolder.mutl.pageTemplatePath + pageID + ".makeapp";
		assertTrue(new File(file).exists());
		WvCustom top = Start.topForm(pageHolder);
		assertEquals("1052", top.FormID);
		assertEquals(file, top.ParName);
	}

	@Test
	public void uploadedPageComesBackAsADownload() throws Exception {
		core.execSQL("update DT_3001 set F_3005='p1'");
		byte[] page = "page one".getBytes();
		new File(pageHolder.mutl.pageTemplatePath).mkdirs();
		Files.write(Paths.get(pageHolder.mutl.pageTemplatePath + "p1.makeapp"), page);
		// The upload is expected to give the page a new id in F_3005 and to move its file from p1
		// to the new name.
		send("{\"type\":2,\"pageid\":\"p1\",\"tnail\":\"\",\"pageName\":\"One\",\"pageDesc\":\"first\"}");
		String pageID = field("select F_3005 from DT_3001");
		assertNotEquals("p1", pageID);
		assertFalse(new File(pageHolder.mutl.pageTemplatePath + "p1.makeapp").exists());
		assertTrue(new File(pageHolder.mutl.pageTemplatePath + pageID + ".makeapp").exists());

		// Type 3 must bring the same bytes back, this time under parPath rather than
		// pageTemplatePath.
		send("{\"type\":3,\"pageid\":\"" + pageID + "\",\"pageName\":\"One\"}");
		assertArrayEquals(page, Files.readAllBytes(Paths.get(pageHolder.mutl.parPath + pageID + ".makeapp")));
	}

	@Test
	public void uploadedAppComesBackAsADownload() {
		send("{\"type\":4,\"appid\":\"\",\"appName\":\"Mine\",\"appDesc\":\"mine\",\"tnail\":\"\"}");
		String appID = field("select F_167 from DT_1026");
		// 36 characters, the length of a UUID string.
		assertEquals(36, appID.length());

		send("{\"type\":5,\"appid\":\"" + appID + "\",\"appName\":\"Mine\"}");
		// The downloaded app lands under its name and must hold a forms table with form 1.
		SQLiteDatabase app = SQLiteDatabase.openDatabase(pageHolder.mutl.parPath + "Mine.makeapp", null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("1", DatabaseUtils.stringForQuery(app, "select formid from forms", null));
		app.close();
	}

	@Test
	public void badMessagesAreLoggedAndChangeNothing() {
		// A message with no type, a recid that is not a number, and a type 2 message lacking its
		// fields; each must log one translateTemplate error.
		send("{\"pageid\":\"\",\"recid\":\"5\"}");
		send("{\"type\":1,\"pageid\":\"\",\"recid\":\"x\"}");
		send("{\"type\":2,\"pageid\":\"p1\"}");
		assertEquals(3, ShadowLog.getLogsForTag("MakeApp").stream().filter(l -> l.msg.startsWith("translateTemplate Error")).count());
		assertEquals("", field("select F_3005 from DT_3001"));
		assertFalse(new File(pageHolder.mutl.pageTemplatePath).exists());
		// Only the main form remains, so none of the bad messages opened a form.
		assertEquals(1, ((android.view.ViewGroup) pageHolder.findViewById(com.quadano.shschem1.R.id.pages)).getChildCount());
	}
}
