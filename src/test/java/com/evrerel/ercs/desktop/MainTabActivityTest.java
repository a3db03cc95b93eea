/*
 * Drives the main tab screen under Robolectric through its two start-up paths. setUp resets the
 * app's static first-run and receive-service flags and makes the content provider exist before any
 * test code touches it. The first test waits for the splash to give way to a five-page welcome
 * pager and checks that the last page's enter button starts the login screen. The second stores an
 * account in shared preferences and expects the message receive service to start with those
 * credentials, with no screen started.
 */
package com.evrerel.ercs.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.view.photoview.HackyViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Before
    public void setUp() {
        // Set before each test so the activity takes its first-run path whatever an earlier test
        // left in these static fields.
        RCSApp.isAPPFirstRun = true;
        RCSApp.isReceiveServiceRunning = false;
        // a device creates the manifest's providers before the app starts, Robolectric on first use
        RCSApp.getInstance().getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
    }

    @Test
    public void firstStartShowsSplashThenWelcomePagerWhoseLastPageOpensLogin() throws Exception {
        // setup() creates, starts, resumes and shows the activity, so the splash and its wait are
        // already running when the views are read.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        View welcome = activity.findViewById(R.id.rl_welcome_page);
        ViewGroup main = activity.findViewById(R.id.mainlayout);
        // Right after start-up the splash is still up and the welcome page is hidden.
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(3, main.getChildCount()); // tab host, welcome page, splash

        // Polls up to 100 times, about 10 s in all, sleeping for real so the splash thread can
        // finish its wait, then draining the main looper so the change it posts runs; the loop
        // ends as soon as the welcome page shows.
        for (int i = 0; i < 100 && welcome.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100); // the splash waits 3 s on a thread of its own
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // The splash view has been taken out of the main layout, which leaves two children.
        assertEquals(2, main.getChildCount());
        HackyViewPager pager = activity.findViewById(R.id.vp_welcome);
        assertEquals(5, pager.getAdapter().getCount());

        // Pages 1 to 4 are selected one by one without animation, idling after each so the pager
        // lays the page out.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The child the pager added last is taken as the final page, the one that holds the enter
        // button.
        View enter = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.iv_welcome_enter);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedCredentialsStartAutoLogin() {
        // With an account, password, group and company stored, start-up logs in by itself instead
        // of showing the welcome pages.
        RCSSharedPreferences.putString("account", "13800000001");
        RCSSharedPreferences.putString("password", "secret");
        RCSSharedPreferences.putString("group_id", "100");
        RCSSharedPreferences.putString("company_id", "200");

        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity activity = controller.get();
        try {
            // The service start is recorded on the application context, so it is read from
            // RCSApp's shadow rather than the activity's.
            Intent service = shadowOf(RCSApp.getInstance()).getNextStartedService();
            assertNotNull(service);
            assertEquals(MessageReceiveService.class.getName(), service.getComponent().getClassName());
            assertEquals("13800000001", service.getStringExtra("account"));
            assertEquals("secret", service.getStringExtra("password"));
            // On this path no screen is started.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            ((TimerTask) ReflectionHelpers.getField(activity, "mCheckSplashVisible")).cancel();
            ((TimerTask) ReflectionHelpers.getField(activity, "gotoLoginTask")).cancel();
        }
    }
}
