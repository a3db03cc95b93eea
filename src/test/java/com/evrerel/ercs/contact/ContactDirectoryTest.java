/*
 * Runs DownloadContactsTask against an in-process JDK HttpServer serving a fixed gzip-compressed
 * directory. The test then reads the provider tables back with ContentResolver queries and runs a
 * pinyin-initials search through ContactsUtil. Setup resets the provider to a fresh user database
 * before starting the server, and each wait polls with waitFor, which idles the main looper
 * between checks so results posted there can land.
 */
package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.evrerel.ercs.contact.asyncTask.DownloadContactsTask;
import com.evrerel.ercs.contact.bean.LoadContactProgress;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Directory download (gzip JSON) into the organiztions/contact tables, then pinyin search. */
@RunWith(RobolectricTestRunner.class)
public class ContactDirectoryTest {

	/**
	 * The directory holds a root organization with parentId 0 and one department under it with two
	 * people. latestUpdateTime is the value the test waits to see stored.
	 */
	private static final String DIRECTORY = "{\"update\":true,\"latestUpdateTime\":\"1700000000000\",\"contacts\":["
			+ "{\"id\":100,\"name\":\"星河科技\",\"parentId\":0,\"priority\":1,\"actionType\":1,\"personList\":[]},"
			+ "{\"id\":110,\"name\":\"研发部\",\"parentId\":100,\"priority\":2,\"personList\":["
			+ "{\"id\":\"501\",\"name\":\"张伟\",\"email\":\"zw@example.com\",\"phone\":\"13800000001\",\"tele\":\"010-65000001\","
			+ "\"shotNum\":\"6001\",\"isdefaultpicture\":\"1\",\"position\":\"部门领导\",\"title\":\"经理\",\"actionType\":1,"
			+ "\"pinyin\":\"zhangwei\",\"pinyinHead\":\"zw\",\"priority\":1,\"leaderPhoneVisibility\":1,\"imacct\":\"+8613800000001\"},"
			+ "{\"id\":\"502\",\"name\":\"李娜\",\"email\":\"ln@example.com\",\"phone\":\"13800000002\",\"tele\":\"\","
			+ "\"shotNum\":\"6002\",\"isdefaultpicture\":\"1\",\"position\":\"员工\",\"title\":\"工程师\","
			+ "\"pinyin\":\"lina\",\"pinyinHead\":\"ln\",\"priority\":2,\"imacct\":\"+8613800000002\"}]}]}";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		app.getContentResolver().getType(RcsContract.Contact2.SETTING_URI); // creates the provider
		RcsProvider.close(); // a database another test left open
		RcsProvider.setupUser("13800000001-2100100001");
		// gz.close must run before toByteArray, or the gzip trailer is not flushed and the body is
		// truncated.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(DIRECTORY.getBytes(StandardCharsets.UTF_8));
		gz.close();
		final byte[] body = bos.toByteArray();
		// Port 0 lets the OS pick a free port, read back later via getAddress. A backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix, so the handler also serves the request's query string,
		// which it ignores.
		server.createContext("/eas/contact", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			// The declared length is the compressed byte count, which matches what is written.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		// With no executor set, handlers run on the server's own dispatch thread.
		server.start();
	}

	@After
	public void stopServer() {
		// stop(0) closes at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void downloadFillsTablesAndPinyinSearchFindsContact() throws Exception {
		final ContentResolver cr = app.getContentResolver();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/eas/contact?lastupdatetime=0";
		// SERIAL_EXECUTOR runs the download on a real background thread, while work the task posts
		// back goes to the main looper that waitFor idles.
		new DownloadContactsTask(false, app, new LoadContactProgress()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);
		// The stored update time serves as the signal that the download finished writing.
		waitFor(() -> "1700000000000".equals(value(cr, RcsContract.Contact2.SETTING_URI, "param_value", "param_key='updatetime'")));

		// The root keeps parent tag "0", and the department points at the root's id.
		assertEquals("0", value(cr, RcsContract.Contact2.ORGANIZATION_URI, "organiztion_parent_tag", "organiztion_tag='100'"));
		assertEquals("100", value(cr, RcsContract.Contact2.ORGANIZATION_URI, "organiztion_parent_tag", "organiztion_tag='110'"));
		// The department holding the two people is stored with have_child "1".
		assertEquals("1", value(cr, RcsContract.Contact2.ORGANIZATION_URI, "organiztion_have_child", "organiztion_tag='110'"));
		// Each person row carries the name and id of the department that lists them.
		assertEquals("研发部", value(cr, RcsContract.Contact2.CONTACT_URI, "organiztion_name", "uid='501'"));
		assertEquals("110", value(cr, RcsContract.Contact2.CONTACT_URI, "organization", "uid='501'"));
		assertEquals("6001", value(cr, RcsContract.Contact2.CONTACT_URI, "short_num", "uid='501'"));
		assertEquals("zhangwei", value(cr, RcsContract.Contact2.CONTACT_URI, "pinyin", "uid='501'"));

		final Object[] found = new Object[1];
		// "zw" is the first person's pinyinHead. The callback stores the list in a one-element
		// array for waitFor to observe.
		ContactsUtil.getInstance(app).startQuery("zw", list -> found[0] = list);
		waitFor(() -> found[0] != null);
		@SuppressWarnings("unchecked")
		List<ContactInfo> result = (List<ContactInfo>) found[0];
		assertEquals(1, result.size());
		assertEquals("张伟", result.get(0).name);
		assertEquals("13800000001", result.get(0).tele);
		// 4 is the lookupType this search assigns to the match.
		assertEquals(4, result.get(0).lookupType);
	}

	/**
	 * Returns the first row's single column, or null when no row matches. The cursor is closed in
	 * finally even when an assertion fails.
	 */
	private static String value(ContentResolver cr, android.net.Uri uri, String column, String where) {
		Cursor c = cr.query(uri, new String[] {column}, where, null, null);
		assertNotNull(c);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The condition is checked first, so a true condition returns at once. Otherwise each round
	 * asserts the 15 s deadline, idles the main looper and sleeps 20 ms.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
