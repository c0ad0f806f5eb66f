/*
 * Robolectric tests of the import message a form sends through translatehttp. A post goes to a
 * local RegServer that serves files from a temporary folder, the rows in its JSON reply are
 * written into DT_50, and the page is answered with a pendingCallBack script. The default time
 * zone is set to UTC so converted times give fixed text.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import stubs.RegServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateHttpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	WvCustom form;
	SQLiteDatabase core;

	@Before
	public void startAppAndServer() throws Exception {
		// Epoch times are formatted in the default zone, so UTC makes the expected strings fixed.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PageHolder pageHolder = Robolectric.setupActivity(PageHolder.class);
		MakeApp app = (MakeApp) pageHolder.getApplication();
		core = (SQLiteDatabase) app.dbConnDict.getFromDict(app.dbCoreKey);
		core.execSQL("create table DT_50(rec_id INTEGER PRIMARY KEY, F_1 TEXT, F_2 TEXT, F_3 TEXT)");
		form = Start.topForm(pageHolder);
		server = RegServer.start(0, folder.getRoot().toPath());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String importFrom(String path) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
		// Fields maps a source key to each column, with an optional format after "@": F_1 from
		// name, F_2 from t as epoch milliseconds, F_3 from d in dd/MM/yyyy HH:mm. ReturnSource
		// names the array in the reply, recid names the key that fills rec_id, and TargetTable 50
		// selects DT_50.
		form.translatehttp("{\"type\":0,\"params\":{\"url\":\"" + url + "\","
				+ "\"header\":[{\"Key\":\"Accept\",\"Value\":\"application/json\"}],\"payload\":[{\"Key\":\"user\",\"Value\":\"u1\"}],"
				+ "\"Fields\":[{\"Field\":\"1\",\"Value\":\"name\"},{\"Field\":\"2\",\"Value\":\"t@TIMEINMILLIS\"},"
				+ "{\"Field\":\"3\",\"Value\":\"d@dd/MM/yyyy HH:mm\"}],\"ReturnSource\":\"recs\",\"recid\":\"id\",\"TargetTable\":\"50\"}}");
		shadowOf(Looper.getMainLooper()).idle();
		// The page's answer is the javascript URL last loaded into the form.
		return shadowOf(form).getLastLoadedUrl();
	}

	String rows() {
		// Rows joined as rec_id|F_1|F_2|F_3 with ";" between them, in rec_id order.
		return DatabaseUtils.stringForQuery(core,
				"select group_concat(rec_id||'|'||F_1||'|'||F_2||'|'||F_3, ';') from (select * from DT_50 order by rec_id)", null);
	}

	void serve(String name, String body) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), body.getBytes());
	}

	@Test
	public void importLandsTheRowsAndReplacesThemAgain() throws Exception {
		serve("recs.json", "{\"recs\":[{\"id\":\"7\",\"name\":\"Ann\",\"t\":1700000000000,\"d\":\"05/03/2024 14:30\"},"
				+ "{\"id\":\"8\",\"name\":\"Bo\",\"t\":\"0\",\"d\":\"31/12/1999 23:59\"}]}");
		// 1700000000000 ms is 2023-11-14 22:13:20 UTC; t is given as a number for row 7 and as the
		// string "0" for row 8, and both must convert.
		assertEquals("javascript:pendingCallBack({\"stat\":true,\"msg\":\"Success\"})", importFrom("recs.json"));
		assertEquals("7|Ann|2023-11-14 22:13:20|2024-03-05 14:30:00;8|Bo|1970-01-01 00:00:00|1999-12-31 23:59:00", rows());

		// A second import with id 7 must replace that row and leave row 8 as it was.
		serve("recs.json", "{\"recs\":[{\"id\":\"7\",\"name\":\"Cy\",\"t\":\"0\",\"d\":\"01/01/2000 00:00\"}]}");
		importFrom("recs.json");
		assertEquals("7|Cy|1970-01-01 00:00:00|2000-01-01 00:00:00;8|Bo|1970-01-01 00:00:00|1999-12-31 23:59:00", rows());
	}

	@Test
	public void failuresAreToldToThePage() throws Exception {
		serve("empty.json", "");
		assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"Empty Server Response\"})", importFrom("empty.json"));
		// The 404 status line reaches the page with its slash escaped by JSON quoting.
		assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"HTTP\\/1.1 404 Not Found\"})", importFrom("missing.json"));
		// With the server stopped, the connection fails and the page must get the network message.
		server.stop(0);
		assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"Slow or No Network Connection\"})", importFrom("recs.json"));
		// None of the three failures may write a row.
		assertEquals(0, DatabaseUtils.queryNumEntries(core, "DT_50"));
	}
}
