/*
 * Runs the app once under Robolectric as a manual harness and asserts nothing except that
 * PixelCopy succeeds. start either builds MainTabActivity directly or gets an activity from login,
 * which fills the login form, runs the message service the login starts, and polls for the
 * MainTabActivity launch. start can then poll the main looper until the welcome page shows. It
 * then dumps the visible view tree through print and renders the decor view into a bitmap written
 * as a PNG.
 */
package com.evrerel.ercs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.smackx.XMPPLoginConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program in its host: boots RCSApp and the launcher, prints the visible view tree and
 * saves the screen as target/start-screen.png. With -Dstart.pastSplash=true it waits out the 3 s
 * splash and shows the welcome pager. With -Dstart.login=PHONE:PASSWORD it logs in from the login screen
 * against the backend at -Dstart.eas (default 127.0.0.1:8080) and shows the tabs.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.pastSplash=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property is null when unset, and then MainTabActivity is built and taken through
        // setup (create, start, resume, visible). Otherwise login reads only the first two pieces
        // of the value split on ":".
        String login = System.getProperty("start.login");
        Activity activity = login == null ? Robolectric.buildActivity(MainTabActivity.class).setup().get()
                : login(login.split(":"), System.getProperty("start.eas", "127.0.0.1:8080"));
        if (Boolean.getBoolean("start.pastSplash")) {
            View welcome = activity.findViewById(R.id.rl_welcome_page);
            // The loop runs at most 100 rounds of 100 ms, about 10 s. If the page is still not
            // visible, the loop ends without an error and the screen is captured as it stands.
            for (int i = 0; i < 100 && welcome.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100); // the splash waits 3 s on its own thread
                // The real-time sleep lets the splash thread advance, and idle then runs whatever
                // that thread posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        View root = activity.getWindow().getDecorView();
        if (!root.isAttachedToWindow()) { // after a login frames run as the clock moves: draw the tabs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        print(root, "");
        // The bitmap takes the decor view's laid-out size. createBitmap throws
        // IllegalArgumentException if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A one-element array lets the lambda store the result code. The value -1 means the
        // callback has not run yet.
        int[] result = {-1};
        // The callback goes to a main-looper handler, so it runs only when the next line idles
        // that looper.
        PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // A value still at -1 means the callback never ran.
        if (result[0] != PixelCopy.SUCCESS) {
            throw new IllegalStateException("PixelCopy failed: " + result[0]);
        }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. PNG is lossless, so the quality argument of 100 has no effect.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** Logs in from the login screen as a seed user against the backend at eas, then opens the tabs. */
    private static Activity login(String[] user, String eas) throws Exception {
        RCSApp app = RCSApp.getInstance();
        // Uncaught exceptions on any thread are only printed with their stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // While the Choreographer is paused, frame callbacks run only as the looper clock is
        // advanced, which is why start and the polling loop below call idleFor.
        ShadowChoreographer.setPaused(true);
        // Acquiring and closing a client makes the resolver instantiate the RcsContract provider
        // before the login screen exists.
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        // Replaces the ActivityThread's system context by reflection, so anything asking it for
        // that context gets the app's base context.
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // The host:port string must be set before the login screen is built, so that screen's
        // login uses it.
        XMPPLoginConfig.getInstance().setEasHost(eas);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.et_username)).setText(user[0]);
        ((EditText) screen.findViewById(R.id.et_password)).setText(user[1]);
        screen.findViewById(R.id.bt_login).performClick();
        // Robolectric records service starts instead of running them. The service the login screen
        // started is therefore built from its recorded Intent, created, and given onStartCommand
        // with flags 0 and startId 1.
        Robolectric.buildService(MessageReceiveService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        // There are at most 600 rounds, each moving the looper clock 100 ms and sleeping 100 ms,
        // so about 60 s of each.
        for (int i = 0; i < 600; i++) {
            // getNextStartedActivity consumes launches in order, so any launch other than
            // MainTabActivity is dropped here.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && MainTabActivity.class.getName().equals(next.getComponent().getClassName())) {
                controller.pause().stop().destroy(); // its animations run forever
                // The tabs are built from the very Intent the login produced, so its extras reach
                // them.
                return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The latest toast text is printed, or null if there was none. The login screen is
        // returned so that start still prints and captures what it shows.
        System.out.println("login did not finish: " + ShadowToast.getTextOfLatestToast());
        return screen;
    }

    private static void print(View v, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids
            // not defined in resources. Such views print their numeric id instead.
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        // The instanceof check also matches TextView subclasses such as EditText and Button, whose
        // text is printed in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Each level of depth adds two spaces, so a grandchild line starts with four
                // spaces.
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
