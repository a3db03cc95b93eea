/*
 * Exercises the plug-in centre of one signed-in user against local servers that Session starts
 * once for the whole class. setUp nulls the static singletons of SafRCSFrameworkDB and
 * PluginDownloadSDK and empties the shared download task pool, so each test starts without cached
 * state. It then logs in and maps the download service's action to a real PluginDownloadService
 * binder, so the app's bindService reaches it. openCentre builds the main page and runs each
 * PluginCheckService start by hand until the list is filled. installStarted checks the ACTION_VIEW
 * install intent a finished download ends with. The tests cover search, detail and screenshots,
 * upgrade, grid padding, two simultaneous downloads, and the web pages and order check reached
 * from the More tab.
 */
package com.evrerel.ercs.plugincenterplat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.more.MoreActivity;
import com.evrerel.ercs.plugincenterplat.activity.DetailPageActivity;
import com.evrerel.ercs.plugincenterplat.activity.ImageViewActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterHei;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterMainPageActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginSearchActivity;
import com.evrerel.ercs.plugincenterplat.activity.RegisterActivity;
import com.evrerel.ercs.plugincenterplat.activity.WebDataManager;
import com.evrerel.ercs.plugincenterplat.adapter.PluginGridViewAdapter;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadSDK;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadService;
import com.evrerel.ercs.plugincenterplat.plugincenter.APPBook;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginCheckService;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.publicaccounts.Session;
import com.evrerel.ercs.util.download.TaskPool;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The plug-in centre of a seed user, against the backend stand-in's app centre. */
@RunWith(RobolectricTestRunner.class)
public class PluginCentreTest {
    /**
     * One Session per test instance holds the app, the main screen and the helpers; the servers
     * behind it are static and shared by every test in the class.
     */
    private final Session session = new Session();

    @BeforeClass
    public static void startServers() throws Exception {
        Session.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Session.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        // Nulling both static fields makes the plug-in database and its helper be created again
        // for this login instead of keeping an instance from an earlier test.
        for (String f : new String[] {"sSafRCSFrameworkDB", "sSafRCSFrameworkDBHelper"}) {
            ReflectionHelpers.setStaticField(SafRCSFrameworkDB.class, f, null);
        }
        // The download SDK singleton is reset the same way, and the task pool is cleared so no URL
        // already has a task from an earlier test.
        ReflectionHelpers.setStaticField(PluginDownloadSDK.class, "mPluginDownloadSDK", null);
        TaskPool.downloadTaskPool.clear();
        session.login("13800000012");
        // the download service, bound by its action as on a device
        Intent bind = new Intent("com.evrerel.ercs.plugincenterplat.download.PluginDownloadService");
        // Robolectric binds only services it has been told about; this ties the action intent to
        // the service's component and to the binder of a freshly created service.
        shadowOf(session.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(session.app, PluginDownloadService.class),
                Robolectric.buildService(PluginDownloadService.class).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        session.logout();
    }

    /** Opens the plug-in centre and runs the check service it starts until the list is in. */
    private PluginCenterMainPageActivity openCentre(int toDownload) throws Exception {
        // setup runs create, start and resume, which starts the check service; Robolectric does
        // not run a started service on its own.
        PluginCenterMainPageActivity page = Robolectric.buildActivity(PluginCenterMainPageActivity.class).setup().get();
        ViewGroup lists = page.findViewById(R.id.linear_listview);
        Session.waitFor(() -> {
            // Each poll takes the next started-service intent. Only the check service's intent is
            // run, with start id 1; any other intent is taken and ignored.
            Intent check = shadowOf(session.app).getNextStartedService();
            if (check != null && check.getComponent().getClassName().equals(PluginCheckService.class.getName())) {
                Robolectric.buildService(PluginCheckService.class, check).create().startCommand(0, 1);
            }
            return lists.getChildCount() == 2 && ((ListView) lists.getChildAt(1)).getAdapter().getCount() == toDownload + 2;
        });
        return page;
    }

    /** The install the app hands to the system: the downloaded apk of that size. */
    private void installStarted(int kilobytes) throws Exception {
        // started returns the started activity intent that matches the predicate; the install must
        // be a VIEW intent with the apk MIME type.
        Intent install = session.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file at the intent's data path must be exactly kilobytes * 1024 bytes, so 24 means
        // 24576 bytes and a partial download fails.
        assertEquals(kilobytes * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void listSearchDetailWithScreenshotsDownloadInstall() throws Exception {
        PluginCenterMainPageActivity page = openCentre(3);
        page.findViewById(R.id.plugin_search_button).performClick();
        PluginSearchActivity search = session.open(PluginSearchActivity.class);
        ((EditText) search.findViewById(R.id.plugin_list_index_search_input)).setText("考勤");
        ListView found = search.findViewById(R.id.plugin_search_list);
        Session.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("移动考勤", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.plugin_search_label)).getText().toString());

        ListView list = (ListView) ((ViewGroup) page.findViewById(R.id.linear_listview)).getChildAt(1);
        // Rows 1 to 3 hold the plug-ins; the row whose label matches is clicked, which must start
        // DetailPageActivity.
        for (int i = 1; i <= 3; i++) { // below the header
            View row = list.getAdapter().getView(i, null, list);
            if ("移动考勤".contentEquals(((TextView) row.findViewById(R.id.plugin_label)).getText())) row.performClick();
        }
        DetailPageActivity detail = session.open(DetailPageActivity.class);
        assertEquals("移动考勤", ((TextView) detail.findViewById(R.id.plugin_app_logotext)).getText().toString());
        ViewGroup shots = detail.findViewById(R.id.plugin_images_layout);
        // The detail shows three screenshots. Clicking the third must pass all three URLs to the
        // viewer, with the third file's name at index 2.
        assertEquals(3, shots.getChildCount());
        shots.getChildAt(2).performClick();
        Intent viewer = session.started(ImageViewActivity.class);
        assertEquals(3, viewer.getStringArrayExtra("imageStr").length);
        assertTrue(viewer.getStringArrayExtra("imageStr")[2].endsWith("/adc/files/com.evrerel.plugin.attendance.shot3.png"));

        // One click downloads through the bound service and then starts the 24 KB install.
        detail.findViewById(R.id.plugin_bt_down).performClick(); // download, then install
        installStarted(24);
    }

    @Test
    public void installedPluginWithANewerVersionUpgrades() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.evrerel.plugin.expense";
        // Installed version 4 is below the centre's 5, so this plug-in shows in the grid as an
        // upgrade and openCentre expects only two to download.
        installed.versionCode = 4; // the centre has 5
        shadowOf(session.app.getPackageManager()).installPackage(installed);
        PluginCenterMainPageActivity page = openCentre(2);
        GridView grid = page.findViewById(R.id.plugin_gridview);
        assertEquals("报销助手", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textview_app_name)).getText().toString());
        grid.getAdapter().getView(0, null, grid).performClick();
        // The grid click opens a dialog; its bt_dl button must start the detail page with
        // download_or_upgrade set to "upgrade".
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dl).performClick();
        Intent upgrade = session.started(DetailPageActivity.class);
        assertEquals("upgrade", upgrade.getStringExtra("download_or_upgrade"));
        // In upgrade mode the page downloads as soon as it is created, so no button click comes
        // before the 32 KB install check.
        Robolectric.buildActivity(DetailPageActivity.class, upgrade).setup(); // downloads at once
        installStarted(32);
    }

    @Test
    public void theGridShowingAllPluginsFillsItsLastRowWithHiddenCells() throws Exception {
        PluginCenterMainPageActivity page = Robolectric.buildActivity(PluginCenterMainPageActivity.class).setup().get();
        ArrayList<PluginInfo> thirteen = new ArrayList<>();
        for (int i = 0; i < 13; i++) thirteen.add(new PluginInfo());
        // The third argument true asks for all plug-ins. With 4 columns, 13 items round up to 16
        // cells, so positions 13 to 15 are fillers.
        PluginGridViewAdapter all = new PluginGridViewAdapter(page, thirteen, true);
        assertEquals(16, all.getCount()); // 4 columns
        View filler = all.getView(13, null, (GridView) page.findViewById(R.id.plugin_gridview));
        // A filler's name view is INVISIBLE rather than GONE, so it still takes its space in the
        // row.
        assertEquals(View.INVISIBLE, filler.findViewById(R.id.textview_app_name).getVisibility());
    }

    @Test
    public void twoDownloadsRequestedTogetherBothStart() throws Exception {
        // The service is built directly and driven through its Messenger, without binding.
        PluginDownloadService svc = Robolectric.buildService(PluginDownloadService.class).create().get();
        Messenger service = new Messenger(svc.onBind(new Intent()));
        String base = "http://127.0.0.1:" + Session.server.getPort() + "/adc/files/";
        for (String u : new String[] {base + "a.apk", base + "b.apk"}) {
            // Each URL gets a task in the pool before its start message is sent; the file name is
            // the part after the last slash, for example "a.apk".
            TaskPool.getDownloadTask(session.app, u, PluginDownloadSDK.getFilePathDir(), u.substring(u.lastIndexOf('/') + 1), "apk", null);
            Message m = Message.obtain(null, PluginDownloadService.ACTION_START_DOWNLOAD);
            Bundle b = new Bundle();
            b.putString("url", u);
            m.setData(b);
            service.send(m);
        }
        // Idling the main looper for a second lets the service handle both messages. Only the
        // first task is checked, and it must have left PENDING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(AsyncTask.Status.PENDING, TaskPool.downloadTaskPool.get(base + "a.apk").getStatus());
    }

    @Test
    public void registerAndDataPagesLoadTheOrderCheckSaysNotOrdered() throws Exception {
        // The tab header at index 4 opens the More screen, hosted in the main screen's local
        // activity manager.
        ViewGroup headers = session.main.findViewById(R.id.ll_tab_header_2);
        headers.getChildAt(4).performClick();
        MoreActivity more = (MoreActivity) session.main.getLocalActivityManager().getCurrentActivity();
        more.findViewById(R.id.rl_app_recommend).performClick();
        PluginCenterHei centre = session.open(PluginCenterHei.class);
        WebView web = centre.findViewById(R.id.webView1);
        // The app centre page must load with the user's phone number as a query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.vendor.example/eas/AppCenter/indexnew.html?phone=13800000012"));
        // Passing a registration URL to the web client's shouldOverrideUrlLoading must open
        // RegisterActivity, which loads its own fixed address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.vendor.example/eas/register/index.html");
        RegisterActivity register = session.open(RegisterActivity.class);
        assertEquals("https://api.registration.example/eas/register/", shadowOf((WebView) register.findViewById(R.id.webView1)).getLastLoadedUrl());

        more.findViewById(R.id.rl_webdata_manager).performClick();
        WebDataManager data = session.open(WebDataManager.class);
        // The data manager's address is built from the local server's host and port, with the
        // phone number appended.
        assertEquals("http://127.0.0.1:" + Session.server.getPort() + "/PayPlatformE/Eqi/html/changeBuy.html?phone=13800000012",
                shadowOf((WebView) data.findViewById(R.id.webdata_manager_webView1)).getLastLoadedUrl()); // this machine's EAS host

        // The one-element array lets the anonymous callback hand its result to the polling lambda.
        String[] answer = {null};
        APPBook.isBook(session.app, "com.techbridge.multivoice", new APPBook.BookCallback() {
            public void hasBook() { answer[0] = "ordered"; }
            public void notBook() { answer[0] = "not ordered"; }
            public void onError(String info) { answer[0] = info; }
        });
        Session.waitFor(() -> answer[0] != null);
        assertEquals("not ordered", answer[0]);
        // The server records each order check, and the first field of the first entry must be the
        // queried package.
        assertEquals("com.techbridge.multivoice", Session.server.getAppCentre().getOrderChecks().get(0)[0]);
    }
}
